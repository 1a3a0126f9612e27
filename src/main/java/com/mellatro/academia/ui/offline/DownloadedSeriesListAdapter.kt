/*
 * Shows downloaded video series in a RecyclerView as a header, one row per series that has
 * downloaded episodes and a footer, or as a single empty-message row instead. initList rebuilds
 * every row, and refreshDownloadMovies later drops one series by id, switching to the empty row
 * once only header and footer would be left. Each row type's ordinal serves as the view type,
 * which picks the holder class. Series holders show an expired state and send taps to one of two
 * callbacks set by the owner.
 */
package com.mellatro.academia.ui.offline

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.mellatro.academia.R
import com.mellatro.academia.extension.convertByteLongToMegaByteLong
import com.mellatro.academia.extension.gone
import com.mellatro.academia.extension.inflate
import com.mellatro.academia.extension.isNotNullEmpty
import com.mellatro.academia.extension.setOnNotTwiceClickListener
import com.mellatro.academia.extension.show
import com.mellatro.academia.model.DownloadVideoSeries
import com.mellatro.academia.ui.offline.data.DownloadedSeriesListRow
import kotlinx.android.extensions.LayoutContainer
import org.kodein.di.KodeinAware
import org.kodein.di.android.kodein

class DownloadedSeriesListAdapter(private val context: Context): RecyclerView.Adapter<RecyclerView.ViewHolder>(), KodeinAware {

    /**
     * Supplies the Kodein container found through the given context, as KodeinAware requires.
     */
    override val kodein by kodein(context)

    /**
     * Backing list for every position; it is changed only by initList and refreshDownloadMovies,
     * which notify the adapter after each change.
     */
    private val rows = mutableListOf<DownloadedSeriesListRow>()

    /**
     * Called for taps on series that pass hasAuthority; it stays null until set, so those taps do
     * nothing before then.
     */
    private var seriesClick: ((series: DownloadVideoSeries) -> Unit)? = null
    fun setSeriesClickCallback(callback: (series: DownloadVideoSeries) -> Unit) {
        seriesClick = callback
    }

    /**
     * Called instead for taps on series that fail hasAuthority, which are shown as expired.
     */
    private var disableSeriesClick: ((series: DownloadVideoSeries) -> Unit)? = null
    fun setDisableSeriesClickCallback(callback: (series: DownloadVideoSeries) -> Unit) {
        disableSeriesClick = callback
    }

    /**
     * Each row type maps to its own layout, and every enum value is handled, so the when needs no
     * else branch.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        when (DownloadedSeriesListRow.RowType.of(viewType)) {
            DownloadedSeriesListRow.RowType.HEADER -> TitleViewHolder(parent.inflate(R.layout.row_download_list_title))
            DownloadedSeriesListRow.RowType.SERIES -> DownloadedSeriesViewHolder(parent.inflate(R.layout.row_downloaded_movie_series))
            DownloadedSeriesListRow.RowType.FOOTER -> FooterViewHolder(parent.inflate(R.layout.row_footer))
            DownloadedSeriesListRow.RowType.EMPTY -> EmptyViewHolder(parent.inflate(R.layout.row_generic_empty))
        }

    /**
     * The cast matches because the holder was created for the view type that getItemViewType
     * returned for this row's type.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = rows[position]
        when (row.type) {
            DownloadedSeriesListRow.RowType.HEADER -> (holder as TitleViewHolder).bind(row)
            DownloadedSeriesListRow.RowType.SERIES -> (holder as DownloadedSeriesViewHolder).bind(row)
            DownloadedSeriesListRow.RowType.FOOTER -> (holder as FooterViewHolder).bind()
            DownloadedSeriesListRow.RowType.EMPTY -> (holder as EmptyViewHolder).bind(row)
        }
    }

    /**
     * Returns the row type's ordinal, which onCreateViewHolder passes to RowType.of to choose the
     * layout and holder.
     */
    override fun getItemViewType(position: Int): Int {
        return rows[position].type.ordinal
    }

    override fun getItemCount() = rows.size

    /**
     * Replaces all rows. For example, series A with 2 downloaded episodes and B with 0 give
     * header, A, footer, and B is skipped. An empty list, or one where every count is 0, gives
     * only the empty row.
     */
    fun initList(list: List<DownloadVideoSeries>) {
        rows.clear()
        if (list.isNotNullEmpty()) {
            if (!list.any { it.downloadedEpisodeCount > 0 }) {
                // 配信済みの0件データだけの場合は除外する
                addEmpty()
                notifyDataSetChanged()
                return
            }

            rows.add(DownloadedSeriesListRow(
                type = DownloadedSeriesListRow.RowType.HEADER,
                title = context.getString(R.string.download_series_title)))

            list.forEach {
                if (it.downloadedEpisodeCount > 0) {
                    rows.add(DownloadedSeriesListRow(
                        type = DownloadedSeriesListRow.RowType.SERIES,
                        downloadVideoSeries = it))
                }
            }
            rows.add(DownloadedSeriesListRow(type = DownloadedSeriesListRow.RowType.FOOTER))

        } else {
            addEmpty()
        }
        notifyDataSetChanged()
    }

    /**
     * Targets the first series row whose seriesId matches. Rows without series data never match,
     * and an unknown id changes nothing.
     */
    fun refreshDownloadMovies(videoSeriesId: Long) {
        val row = rows.firstOrNull {
            it.type == DownloadedSeriesListRow.RowType.SERIES &&
                it.downloadVideoSeries?.let { movieVideoSeries ->
                    movieVideoSeries.seriesId == videoSeriesId
                } ?: false
        }
        row?.let {
            val index = rows.indexOf(it)
            rows.removeAt(index)
            // Example: removing A from header, A, B, footer leaves 3 rows, so only that removal is
            // animated. Removing A from header, A, footer leaves 2 rows, so everything is rebuilt
            // as a lone empty row.
            if (rows.size > EPISODE_EMPTY_THRESHOLD) {
                notifyItemRemoved(index)
            } else {
                rows.clear()
                addEmpty()
                notifyDataSetChanged()
            }
        }
    }

    /**
     * Appends the empty-message row. Both callers clear rows first and notify the adapter
     * afterwards.
     */
    private fun addEmpty() {
        rows.add(DownloadedSeriesListRow(
            type = DownloadedSeriesListRow.RowType.EMPTY,
            genericEmptyMessage = context.getString(R.string.download_series_list_empty)))
    }

    private inner class TitleViewHolder(override val containerView: View)
        : RecyclerView.ViewHolder(containerView), LayoutContainer {

        fun bind(row: DownloadedSeriesListRow) {
            containerView.findViewById<TextView>(R.id.downloadListTitle).text = row.title
        }
    }

    internal inner class DownloadedSeriesViewHolder(override val containerView: View)
        : RecyclerView.ViewHolder(containerView), LayoutContainer {

        /**
         * Read once when the holder is created, before any bind recolors the text, so a recycled
         * holder that showed the alert-colored expired state can get its original colors back.
         */
        private val defaultStatusColors = containerView.findViewById<TextView>(R.id.downloadStatusText).textColors

        fun bind(row: DownloadedSeriesListRow) {
            val series = row.downloadVideoSeries ?: return
            // Evaluated once per bind, and both the status text and the click routing below use
            // this value.
            val hasVerifyAuthority = series.hasAuthority()

            with(containerView) {
                findViewById<TextView>(R.id.downloadedSeriesTitle).text = series.title
                findViewById<ImageView>(R.id.downloadedSeriesThumbnail).setImageBitmap(series.thumbnail)
                findViewById<TextView>(R.id.downloadedSeriesProfessors).text = series.professors
                // Replaces the text set just above with a formatted string holding the professors
                // and the total size passed through convertByteLongToMegaByteLong.
                findViewById<TextView>(R.id.downloadedSeriesProfessors).text =
                    this@DownloadedSeriesListAdapter.context.getString(R.string.download_series_movie_size_text, series.professors,
                        convertByteLongToMegaByteLong(series.totalSize))

                if (hasVerifyAuthority) {
                    // The downloaded count appears only when the series has more than one episode;
                    // a single-episode series hides the status line.
                    if (series.totalEpisodeCount > EPISODE_NUM_THRESHOLD) {
                        findViewById<TextView>(R.id.downloadStatusText).apply {
                            setTextColor(defaultStatusColors)
                            show()
                            text = this@DownloadedSeriesListAdapter.context.getString(R.string.download_series_download_num_text, series.downloadedEpisodeCount)
                        }
                    } else {
                        findViewById<TextView>(R.id.downloadStatusText).gone()
                    }
                } else {
                    // Without authority, the same text view shows the expired label in the alert
                    // color, whatever the episode count.
                    findViewById<TextView>(R.id.downloadStatusText).apply {
                        setText(R.string.expired)
                        setTextColor(ContextCompat.getColor(context, R.color.acAlert))
                        show()
                    }
                }

                // The listener is set again on every bind, so a recycled holder acts on the series
                // it currently shows.
                findViewById<ConstraintLayout>(R.id.container).setOnNotTwiceClickListener {
                    if (hasVerifyAuthority) {
                        seriesClick?.invoke(series)
                    } else {
                        disableSeriesClick?.invoke(series)
                    }
                }
            }
        }
    }

    private inner class FooterViewHolder(override val containerView: View)
        : RecyclerView.ViewHolder(containerView), LayoutContainer {

        /**
         * The footer layout has nothing to fill in.
         */
        fun bind() {
        }
    }

    private inner class EmptyViewHolder(override val containerView: View)
        : RecyclerView.ViewHolder(containerView), LayoutContainer {

        fun bind(row: DownloadedSeriesListRow) {
            containerView.findViewById<TextView>(R.id.emptyTitle).text = row.genericEmptyMessage
        }
    }

    companion object {
        // ヘッダーとフッターだけが残る行数
        private const val EPISODE_EMPTY_THRESHOLD: Int = 2
        /**
         * Total episode count above which the downloaded count is shown.
         */
        private const val EPISODE_NUM_THRESHOLD: Int = 1
    }

}
