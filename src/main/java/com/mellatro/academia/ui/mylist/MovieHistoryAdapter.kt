/*
 * Keeps a flat list of history rows and shows it in a RecyclerView with four row kinds: series
 * entries, a loading row, an empty placeholder and an error row. initViewing replaces the list and
 * redraws everything. addViewing first drops a trailing loading row and then appends the next
 * page. Binding a loading row hands its next-page number to the load-more callback. Click, menu
 * and load-more callbacks are held in nullable fields and are skipped until they are set.
 */
package com.mellatro.academia.ui.mylist

import android.content.Context
import android.os.Handler
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.mellatro.academia.R
import com.mellatro.academia.extension.inflate
import com.mellatro.academia.extension.isNotNullEmpty
import com.mellatro.academia.extension.load
import com.mellatro.academia.extension.setOnNotTwiceClickListener
import com.mellatro.academia.extension.show
import com.mellatro.academia.model.Video
import com.mellatro.academia.model.VideoSeries
import com.mellatro.academia.params.Paginatable
import com.mellatro.academia.ui.common.view.GenericErrorViewHolder
import com.mellatro.academia.ui.mylist.data.HistoryRow
import com.mellatro.academia.usecase.ImageFacade

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.row_history.*

import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.kodein
import org.kodein.di.generic.instance

class MovieHistoryAdapter(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), KodeinAware {

    override val kodein by kodein(context)

    /**
     * Adapter positions index straight into this list, so every change to it is followed by a
     * matching notify call.
     */
    private val rows = mutableListOf<HistoryRow>()

    private val imageFacade: ImageFacade by instance()

    /**
     * The three callbacks stay null until their setters are called, and a null callback makes the
     * matching invoke do nothing.
     */
    private var seriesCallback: ((VideoSeries, Video) -> Unit)? = null
    private var loadMoreCallback: ((Int) -> Unit)? = null
    private var menuCallback: ((Int, VideoSeries) -> Unit)? = null

    // region Override
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // viewType is the RowType ordinal from getItemViewType, and it is mapped back here to
        // choose the layout.
        return when (HistoryRow.RowType.of(viewType)) {
            HistoryRow.RowType.CONTENTS -> ContentsViewHolder(parent.inflate(R.layout.row_history))
            HistoryRow.RowType.LOADING -> LoadingViewHolder(
                parent.inflate(R.layout.row_mylist_loading)
            )
            HistoryRow.RowType.EMPTY -> EmptyViewHolder(
                parent.inflate(R.layout.row_history_empty)
            )
            HistoryRow.RowType.GENERIC_ERROR -> GenericErrorViewHolder(
                parent.inflate(R.layout.row_generic_error)
            )
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = rows[position]
        when (row.type) {
            // These casts hold only because getItemViewType and onCreateViewHolder derive the
            // holder type from the same row.
            HistoryRow.RowType.CONTENTS -> (holder as ContentsViewHolder).bind(position, row)
            HistoryRow.RowType.LOADING -> (holder as LoadingViewHolder).bind(row)
            HistoryRow.RowType.EMPTY -> (holder as EmptyViewHolder).bind()
            HistoryRow.RowType.GENERIC_ERROR -> (holder as GenericErrorViewHolder).bind(row.genericErrorMessage)
        }
    }

    override fun getItemCount(): Int {
        return rows.size
    }

    override fun getItemViewType(position: Int): Int {
        return rows[position].type.ordinal
    }
    // endregion

    // region Public
    fun setOnClickSeriesCallback(callback: (VideoSeries, Video) -> Unit) {
        seriesCallback = callback
    }

    fun setOnLoadMoreCallback(callback: (Int) -> Unit) {
        loadMoreCallback = callback
    }

    fun setOnClickMenuCallback(callback: (Int, VideoSeries) -> Unit) {
        menuCallback = callback
    }

    /**
     * Replaces all rows with one CONTENTS row per series, or with a single EMPTY row when models
     * is null or empty. For example, 3 models and next=2 give 4 rows: three CONTENTS rows and one
     * LOADING row. Empty models with next=5 give an EMPTY row followed by a LOADING row.
     */
    fun initViewing(list: Paginatable<VideoSeries>) {
        rows.clear()
        if (list.models.isNotNullEmpty()) {
            list.models?.forEach {
                rows.add(HistoryRow(HistoryRow.RowType.CONTENTS, series = it))
            }
        } else {
            addEmpty()
        }
        // A null next counts as 0, which means no further page and no loading row.
        if ((list.next ?: 0) != 0) {
            rows.add(HistoryRow(HistoryRow.RowType.LOADING, next = list.next ?: 0))
        }
        notifyDataSetChanged()
    }

    /**
     * A null models list adds no series rows, but a non-zero next still adds a new LOADING row.
     */
    fun addViewing(list: Paginatable<VideoSeries>) {
        removeLoadingIfNeeded()
        // This is read after the loading row is removed, so the inserted range starts where that
        // row was. For example, 10 rows ending in LOADING become 9. A page of 5 with next set then
        // adds 6 rows, and the notify call reports 6 insertions at position 9.
        val positionStart = rows.size
        list.models?.forEach {
            rows.add(HistoryRow(HistoryRow.RowType.CONTENTS, series = it))
        }
        if ((list.next ?: 0) != 0) {
            rows.add(HistoryRow(HistoryRow.RowType.LOADING, next = list.next ?: 0))
        }
        notifyItemRangeInserted(positionStart, rows.size - positionStart)
    }

    /**
     * A negative position is ignored. A position past the end throws from the list.
     */
    fun updateFavorite(position: Int, isFavorite: Boolean) {
        if (position < 0) {
            return
        }
        // If the row has no series, newSeries is null and the rebuilt row binds nothing.
        val newSeries = rows[position].series?.updateFavorite(isFavorite)

        rows.removeAt(position)
        rows.add(
            position, HistoryRow(
                HistoryRow.RowType.CONTENTS,
                series = newSeries
            )
        )
        notifyItemChanged(position)
    }

    /**
     * The error row is appended after any existing rows, including a loading row; it does not
     * replace them.
     */
    fun showGenericError(message: String) {
        rows.add(
            HistoryRow(
                HistoryRow.RowType.GENERIC_ERROR,
                genericErrorMessage = message
            )
        )
        notifyDataSetChanged()
    }
    // endregion

    // region Private
    private fun addEmpty() {
        rows.add(HistoryRow(HistoryRow.RowType.EMPTY))
    }

    /**
     * Only the last row is checked. After removeAt, rows.size equals the removed row's old index.
     */
    private fun removeLoadingIfNeeded() {
        if (rows.lastOrNull()?.type == HistoryRow.RowType.LOADING) {
            rows.removeAt(rows.size - 1)
            notifyItemRemoved(rows.size)
        }
    }
    // endregion

    // region ViewHolder
    inner class ContentsViewHolder(override val containerView: View) :
        RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bind(position: Int, row: HistoryRow) {
            // A row without a series returns before touching any view.
            val series = row.series ?: return
            val latestMovie = series.latestMovie
            // タイトル
            title.text = series.title

            // サムネイル
            thumbnail.load(
                imageFacade,
                latestMovie.thumbnailImageUrl,
                ImageFacade.AttributeData(R.drawable.bg_rect_image_placeholder)
            )

            // 進捗バー
            movieProgress.show()
            // progress is converted to Float for setProgress.
            movieProgress.setProgress(latestMovie.progress.toFloat())

            // 登壇者
            speaker.text = series.allSpeakersStr

            // The callback fields are read when a click happens, so callbacks set after binding
            // still take effect.
            container.setOnNotTwiceClickListener {
                seriesCallback?.invoke(series, latestMovie)
            }
            menuButton.setOnNotTwiceClickListener { menuCallback?.invoke(position, series) }
        }
    }

    inner class LoadingViewHolder(override val containerView: View) :
        RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bind(row: HistoryRow) {
            // The no-argument Handler posts to the current thread's looper, so the load-more call
            // runs after bind returns rather than inside it. A next of 0 calls nothing.
            Handler().post {
                if (row.next != 0) {
                    loadMoreCallback?.invoke(row.next)
                }
            }
        }
    }

    /**
     * The empty layout is static, so bind has nothing to fill.
     */
    private inner class EmptyViewHolder(override val containerView: View) :
        RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bind() {
        }
    }
    // endregion
}
