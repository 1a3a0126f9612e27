/*
 * Backs a RecyclerView list of video series, where each entry in the rows list is a course row, an
 * archive row, a trailing loading row or an error row. The add methods append page results, and
 * when a page reports a nonzero next value they also append one loading row. Binding that loading
 * row passes the next value to the load-more callback, and the caller answers by adding the next
 * page. Before each append, the old trailing loading row is dropped, so at most one sits at the
 * end after each add. Click and load-more callbacks are held in nullable fields, and nothing fires
 * until the matching setter has been called.
 */
package com.mellatro.academia.ui.videoserieslist

import android.content.Context
import android.os.Handler
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.mellatro.academia.R
import com.mellatro.academia.extension.formatYmd
import com.mellatro.academia.extension.inflate
import com.mellatro.academia.extension.load
import com.mellatro.academia.extension.setOnNotTwiceClickListener
import com.mellatro.academia.extension.toSystemDefault
import com.mellatro.academia.extension.visible
import com.mellatro.academia.model.VideoSeries
import com.mellatro.academia.params.Paginatable
import com.mellatro.academia.ui.common.view.GenericErrorViewHolder
import com.mellatro.academia.ui.videoserieslist.data.VideoSeriesListRow
import com.mellatro.academia.usecase.ImageFacade

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.row_video_list_archive_movie.*
import kotlinx.android.synthetic.main.row_video_list_moocs.*

import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.kodein
import org.kodein.di.generic.instance

/**
 * Kodein resolves from the given context, so imageFacade can be resolved only after the adapter
 * has been built with a context that provides it.
 */
class VideoSeriesListAdapter(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), KodeinAware {
    override val kodein: Kodein by kodein(context)
    private val imageFacade: ImageFacade by instance()
    /**
     * This is the only source for position, count and view type, so every change to it must be
     * followed by the matching notify call.
     */
    private val rows: MutableList<VideoSeriesListRow> = mutableListOf()
    private var eventMovieClick: ((VideoSeries) -> Unit)? = null
    private var seriesClick: ((VideoSeries) -> Unit)? = null
    private var loadMoreCallback: ((Int) -> Unit)? = null
    /**
     * The view type arrives as an ordinal from getItemViewType, and RowType.of turns it back into
     * the row type that chooses the layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (VideoSeriesListRow.RowType.of(viewType)) {
            VideoSeriesListRow.RowType.MOOC -> MoocsViewHolder(parent.inflate(R.layout.row_video_list_moocs))
            VideoSeriesListRow.RowType.ARCHIVE -> ArchiveViewHolder(parent.inflate(R.layout.row_video_list_archive_movie))
            VideoSeriesListRow.RowType.LOADING -> LoadingViewHolder(parent.inflate(R.layout.row_video_list_loading))
            VideoSeriesListRow.RowType.GENERIC_ERROR -> GenericErrorViewHolder(parent.inflate(R.layout.row_generic_error))
        }
    }

    /**
     * Each cast depends on the holder made in onCreateViewHolder for this row's type, so the two
     * when blocks must list the same cases.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = rows[position]
        when (row.type) {
            VideoSeriesListRow.RowType.MOOC -> (holder as MoocsViewHolder).bind(row)
            VideoSeriesListRow.RowType.ARCHIVE -> (holder as ArchiveViewHolder).bind(row)
            VideoSeriesListRow.RowType.LOADING -> (holder as LoadingViewHolder).bind(row)
            VideoSeriesListRow.RowType.GENERIC_ERROR -> (holder as GenericErrorViewHolder).bind(row.genericErrorMessage)
        }
    }

    override fun getItemCount(): Int = rows.size

    override fun getItemViewType(position: Int): Int = rows[position].type.ordinal

    inner class MoocsViewHolder(override val containerView: View)
        : RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bind(row: VideoSeriesListRow) {
            // Rows with no series leave the recycled views showing whatever they were last bound
            // to.
            row.series?.let { series ->
                newBadge.visible(series.isNew)
                moocTitle.text = if (series.isNew) {
                    "　　 ${series.title}" // 全角スペース2つと半角スペースで NEW バッジの分を空ける
                } else {
                    series.title
                }
                // A missing publish date gives an empty text, so the old date does not stay on a
                // recycled view.
                moocCreatedAt.text = series.publishedAt?.toSystemDefault()?.formatYmd() ?: ""
                moocSpeaker.text = series.allSpeakersStr
                moocThumbnail.load(imageFacade, series.thumbnailSmall)
                // The listener captures this row's series, and each bind replaces it so a recycled
                // view reports its current row.
                moocContainer.setOnNotTwiceClickListener {
                    seriesClick?.invoke(series)
                }
            }
        }
    }

    inner class ArchiveViewHolder(override val containerView: View)
        : RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bind(row: VideoSeriesListRow) {
            row.series?.let { series ->
                archiveTitle.text = series.title
                createdAt.text = series.publishedAt?.toSystemDefault()?.formatYmd() ?: ""
                cover.load(imageFacade, series.thumbnailSmall)
                archiveSpeaker.text = series.allSpeakersStr

                archiveContainer.setOnNotTwiceClickListener {
                    eventMovieClick?.invoke(series)
                }
            }
        }
    }

    inner class LoadingViewHolder(override val containerView: View)
        : RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bind(row: VideoSeriesListRow) {
            // Posting delays the callback until the current bind has finished, so the callback can
            // add rows to this adapter without changing the list in the middle of a bind.
            Handler().post {
                // A next of 0 means there is no further page, so nothing is requested.
                if (row.next != 0) {
                    loadMoreCallback?.invoke(row.next)
                }
            }
        }
    }

    fun setEventMovieClickCallback(callback: (VideoSeries) -> Unit) {
        eventMovieClick = callback
    }

    fun setSeriesClickCallback(callback: (VideoSeries) -> Unit) {
        seriesClick = callback
    }

    fun clearContents() {
        rows.clear()
        notifyDataSetChanged()
    }

    /**
     * With a trailing loading row, 3 rows, and a page of 5 with nonzero next: the loading row is
     * removed, leaving 3 rows, then 5 course rows and a new loading row are added, giving 9 rows
     * and notifyItemRangeInserted(3, 6). A null page adds nothing and inserts a range of 0.
     */
    fun addMovieSeries(series: Paginatable<VideoSeries>?) {
        removeLoadingIfNeeded()
        val previousSize = rows.size
        series?.models?.forEach {
            rows += VideoSeriesListRow(VideoSeriesListRow.RowType.MOOC, it)
        }
        if ((series?.next ?: 0) != 0) {
            rows += VideoSeriesListRow(VideoSeriesListRow.RowType.LOADING, next = (series?.next ?: 0))
        }
        notifyItemRangeInserted(previousSize, rows.size - previousSize)
    }

    /**
     * This overload never appends a loading row, so no further load-more request comes from this
     * list.
     */
    fun addMovieSeries(videoSeries: List<VideoSeries>) {
        removeLoadingIfNeeded()
        val previousSize = rows.size
        videoSeries.forEach {
            rows += VideoSeriesListRow(VideoSeriesListRow.RowType.MOOC, it)
        }
        notifyItemRangeInserted(previousSize, rows.size - previousSize)
    }

    /**
     * Works like the paged addMovieSeries but adds archive rows, whose clicks go to
     * eventMovieClick rather than seriesClick.
     */
    fun addArchiveMovie(movies: Paginatable<VideoSeries>?) {
        removeLoadingIfNeeded()
        val previousSize = rows.size
        movies?.models?.forEach {
            rows += VideoSeriesListRow(VideoSeriesListRow.RowType.ARCHIVE, it)
        }
        if ((movies?.next ?: 0) != 0) {
            rows += VideoSeriesListRow(VideoSeriesListRow.RowType.LOADING, next = (movies?.next ?: 0))
        }
        notifyItemRangeInserted(previousSize, rows.size - previousSize)
    }

    /**
     * Positions at or past the end return false instead of reading outside rows.
     */
    fun isLoadingItemPosition(position: Int): Boolean {
        if (position >= itemCount) return false
        return rows[position].type == VideoSeriesListRow.RowType.LOADING
    }

    fun setOnLoadMoreCallback(callback: (Int) -> Unit) {
        loadMoreCallback = callback
    }

    /**
     * The error row is appended after any rows already present, and the whole list is redrawn.
     */
    fun showGenericError(message: String) {
        rows += VideoSeriesListRow(
            VideoSeriesListRow.RowType.GENERIC_ERROR,
            genericErrorMessage = message
        )
        notifyDataSetChanged()
    }

    /**
     * Only the last row is checked, because the add methods place a loading row only at the end.
     */
    private fun removeLoadingIfNeeded() {
        val lastRow = rows.lastOrNull()
        if (lastRow?.type == VideoSeriesListRow.RowType.LOADING) {
            rows.removeAt(rows.size - 1)
            // After removeAt, rows.size equals the index the loading row had, which is why this is
            // the position reported.
            notifyItemRemoved(rows.size)
        }
    }
}
