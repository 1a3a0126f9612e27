/*
 * Shows one series' downloaded episodes as RecyclerView rows: a header, one row per download, a
 * MOOC link row and a footer, with empty and error rows as alternatives. initEpisodes builds the
 * row list, pairing each download with the matching series video. The apply and update methods
 * then change single rows in place and notify the RecyclerView. Each row type's ordinal serves as
 * the view type, so creation and binding switch on the same enum. Episode binding records each
 * row's download component view so callers can reach it by movie id.
 */
package com.mellatro.academia.ui.offline

import android.content.Context
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.mellatro.academia.R
import com.mellatro.academia.extension.convertByteLongToMegaByteLong
import com.mellatro.academia.extension.gone
import com.mellatro.academia.extension.inflate
import com.mellatro.academia.extension.setOnNotTwiceClickListener
import com.mellatro.academia.extension.show
import com.mellatro.academia.extension.visible
import com.mellatro.academia.model.DownloadVideo
import com.mellatro.academia.model.Video
import com.mellatro.academia.model.VideoSeries
import com.mellatro.academia.params.DownloadState
import com.mellatro.academia.ui.common.view.DownloadableComponentView
import com.mellatro.academia.ui.common.view.GenericErrorViewHolder
import com.mellatro.academia.ui.offline.data.DownloadedEpisodeRow
import com.mellatro.academia.util.user.AcademiaUserManager

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.row_download_episode.view.*
import kotlinx.android.synthetic.main.row_download_list_title.view.*
import kotlinx.android.synthetic.main.row_event_link.view.*
import kotlinx.android.synthetic.main.row_generic_empty.view.*

import org.kodein.di.KodeinAware
import org.kodein.di.android.kodein
import org.kodein.di.generic.instance

typealias OnClickMovieCallback = (DownloadVideo) -> Unit
/**
 * The pair holds the series Video and its download record; either side is replaced by an empty
 * instance when the row lacks it.
 */
typealias OnClickDownloadComponentCallback = (Pair<Video, DownloadVideo>) -> Unit

class DownloadedEpisodeListAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), KodeinAware {

    /**
     * Kodein container taken from the context; manager below is resolved from it on first use.
     */
    override val kodein by kodein(context)

    /**
     * Adapter position equals index in this list; every public mutator follows its change with a
     * notify call.
     */
    private val rows = mutableListOf<DownloadedEpisodeRow>()

    /**
     * Passed to hasAuthority to decide whether an episode row is playable or locked.
     */
    private val manager: AcademiaUserManager by instance()

    /**
     * Keyed by movieId and filled during binding. Entries are added or replaced, and an entry is
     * dropped when its view is bound to a different movieId.
     */
    private var downloadableComponentsMap = emptyMap<Long, DownloadableComponentView>()

    /**
     * The callbacks are read at click time, so setting them after binding still takes effect; an
     * unset callback makes the click do nothing.
     */
    private var movieCallback: OnClickMovieCallback? = null
    private var disableMovieCallback: OnClickMovieCallback? = null
    private var dlComponentClickCallback: OnClickDownloadComponentCallback? = null
    private var moocLinkClick: (() -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // RowType.of turns the int from getItemViewType back into the enum, so both methods must
        // agree on the ordinal mapping.
        return when (DownloadedEpisodeRow.RowType.of(viewType)) {
            DownloadedEpisodeRow.RowType.HEADER -> TitleViewHolder(parent.inflate(R.layout.row_download_list_title))
            DownloadedEpisodeRow.RowType.EPISODE -> EpisodeViewHolder(parent.inflate((R.layout.row_download_episode)))
            DownloadedEpisodeRow.RowType.MOOC_LINK -> MoocLinkViewHolder(parent.inflate(R.layout.row_event_link))
            DownloadedEpisodeRow.RowType.FOOTER -> FooterViewHolder(parent.inflate(R.layout.row_footer))
            DownloadedEpisodeRow.RowType.GENERIC_ERROR -> GenericErrorViewHolder(parent.inflate(R.layout.row_generic_error))
            DownloadedEpisodeRow.RowType.EMPTY -> EmptyViewHolder(parent.inflate(R.layout.row_generic_empty))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = rows[position]
        when (row.type) {
            // The casts hold because onCreateViewHolder chose the holder class from the same row
            // type at this position.
            DownloadedEpisodeRow.RowType.HEADER -> (holder as TitleViewHolder).bind(row)
            DownloadedEpisodeRow.RowType.EPISODE -> (holder as EpisodeViewHolder).bind(row)
            DownloadedEpisodeRow.RowType.MOOC_LINK -> (holder as MoocLinkViewHolder).bind()
            DownloadedEpisodeRow.RowType.FOOTER -> (holder as FooterViewHolder).bind()
            DownloadedEpisodeRow.RowType.GENERIC_ERROR -> (holder as GenericErrorViewHolder).bind(row.genericErrorMessage)
            DownloadedEpisodeRow.RowType.EMPTY -> (holder as EmptyViewHolder).bind(row)
        }
    }

    override fun getItemCount() = rows.size

    override fun getItemViewType(position: Int): Int {
        return rows[position].type.ordinal
    }

    fun setOnClickMovieCallback(callback: OnClickMovieCallback) {
        this.movieCallback = callback
    }

    fun setOnClickDisableMovieCallback(callback: OnClickMovieCallback) {
        this.disableMovieCallback = callback
    }

    fun setOnClickDlCallback(callback: OnClickDownloadComponentCallback) {
        this.dlComponentClickCallback = callback
    }

    fun setMoocLinkClickCallback(callback: () -> Unit) {
        this.moocLinkClick = callback
    }

    /**
     * Matches on the download record's movieId; if no row matches, indexOf(null) gives -1 and
     * nothing changes.
     */
    fun applyDownloadComponentsRemoved(videoId: Long) {
        val moviesRow = rows.firstOrNull { row ->
            row.downloadVideo?.movieId == videoId
        }

        val position = rows.indexOf(moviesRow)

        // Index 0 is always the header, so only later rows can be removed.
        if (position > 0) {
            rows.removeAt(position)
            notifyItemRemoved(position)

            // Example: header, A, B, link, footer is 5 rows; removing A leaves 4, removing B
            // leaves 3, so the whole list becomes a single empty row.
            if (rows.size == EPISODE_EMPTY_THRESHOLD) {
                rows.clear()
                addEmpty()
                notifyDataSetChanged()
            }
        }
    }

    /**
     * Matches on the series video's id, not the download record, so rows built without a matching
     * video are never flagged.
     */
    fun applyInitDownloadComponents(videoId: Long) {
        val moviesRow = rows.firstOrNull { row ->
            row.video?.id == videoId
        }

        moviesRow?.let {
            // Makes the next bind show the initialized state and the in-progress text before the
            // download state is applied.
            it.needDownloadInitialize = true

            rows.indexOf(it).let { position ->
                if (position > 0) {
                    notifyItemChanged(position)
                }
            }
        }
    }

    /**
     * Clears the initialize flag and swaps in the new download record so the next bind of that row
     * shows the record's state.
     */
    fun updateDownloadComponents(downloadVideo: DownloadVideo) {
        notifyDataSetChanged()
        val moviesRow = rows.firstOrNull { row ->
            row.video?.id == downloadVideo.movieId
        }

        moviesRow?.let { row ->
            row.needDownloadInitialize = false
            row.downloadVideo = downloadVideo

            rows.indexOf(row).let { position ->
                if (position > 0) {
                    notifyItemChanged(position)
                }
            }
        }
    }

    /**
     * Returns the view from the most recent bind for that id; null if the row hasn't been bound
     * yet or its view was rebound to another movie.
     */
    fun getDownloadableComponents(videoId: Long): DownloadableComponentView? {
        return downloadableComponentsMap[videoId]
    }

    /**
     * Replaces all rows; n downloads give n + 3 rows. A download's video is null when the series
     * is null or has no video with that id.
     */
    fun initEpisodes(movieSeries: VideoSeries?, downloadVideos: List<DownloadVideo>) {
        rows.clear()

        val title = context.getString(R.string.download_series_episode_title)
        rows.add(DownloadedEpisodeRow(DownloadedEpisodeRow.RowType.HEADER, title))

        downloadVideos.forEach { downloadVideo ->
            val video = movieSeries?.videos?.firstOrNull { it.id == downloadVideo.movieId }
            rows.add(DownloadedEpisodeRow(DownloadedEpisodeRow.RowType.EPISODE, video = video, downloadVideo = downloadVideo))
        }

        rows.add(DownloadedEpisodeRow(DownloadedEpisodeRow.RowType.MOOC_LINK))
        rows.add(DownloadedEpisodeRow(DownloadedEpisodeRow.RowType.FOOTER))

        notifyDataSetChanged()
    }

    /**
     * Adds no notify call; applyDownloadComponentsRemoved notifies after calling it.
     */
    private fun addEmpty() {
        val message = context.getString(R.string.download_series_list_empty)
        rows.add(DownloadedEpisodeRow(DownloadedEpisodeRow.RowType.EMPTY, genericEmptyMessage = message))
    }

    /**
     * Appends after any existing rows instead of replacing them.
     */
    fun showGenericError(message: String) {
        rows.add(DownloadedEpisodeRow(DownloadedEpisodeRow.RowType.GENERIC_ERROR, genericErrorMessage = message))
        notifyDataSetChanged()
    }

    private inner class TitleViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {

        fun bind(row: DownloadedEpisodeRow) {
            containerView.downloadListTitle.text = row.title
        }
    }

    inner class EpisodeViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {

        fun bind(row: DownloadedEpisodeRow) {
            val downloadVideo = row.downloadVideo
            val video = row.video

            // Without a download record the row is treated as locked and gets no TTL text.
            val hasAuthority = downloadVideo?.hasAuthority(manager) ?: false
            val ttlString = downloadVideo?.getTTLString(context) ?: ""
            val hasVideo = video != null

            if (row.needDownloadInitialize) {
                containerView.downloadableComponent.updateState(DownloadState.STATE_INITIALIZED)
                applyDownloadingText()
            }

            // The play icon and the lock icon with its background are shown in opposite cases, so
            // only one is visible.
            containerView.playIcon.visible(hasAuthority)

            containerView.lockIcon.visible(!hasAuthority)
            containerView.lockBg.visible(!hasAuthority)

            containerView.ttlText.visible(ttlString.isNotEmpty())
            containerView.ttlText.text = ttlString

            // The series video's progress is used when the video exists; otherwise the download's
            // own progress is used further down.
            video?.progress?.let {
                containerView.movieProgress.setProgress(it.toFloat())
            }

            downloadVideo?.let { download ->
                val state = DownloadState.of(download.state)

                containerView.episodeNumber.text = context.getString(R.string.video_series_episode_row_title, download.episodeNumber)
                containerView.episodeTitle.text = download.title
                // Combines the download's formatted length with its size, converted from bytes to
                // megabytes.
                containerView.episodeLength.text =
                        context.getString(R.string.download_series_movie_size_text,
                                download.getLength(context),
                                convertByteLongToMegaByteLong(download.movieSize))
                containerView.thumbnail.setImageBitmap(download.thumbnail)

                if (!hasVideo) {
                    containerView.movieProgress.setProgress(download.progress.toFloat())
                }

                // hasAuthority is captured at bind time, so an authority change needs a rebind
                // before clicks are routed differently.
                containerView.container.setOnNotTwiceClickListener {
                    if (hasAuthority) {
                        movieCallback?.invoke(download)
                    } else {
                        disableMovieCallback?.invoke(download)
                    }
                }

                // Other states hide the status text that this view may have shown for another row.
                when (state) {
                    DownloadState.STATE_COMPLETED -> containerView.downloadStatusText.gone()
                    DownloadState.STATE_STARTED -> {
                        applyDownloadingText()
                    }
                    // Failed downloads show the failure text in the alert colour, unlike the
                    // sub-text colour used for in-progress.
                    DownloadState.STATE_FAILED -> {
                        containerView.downloadStatusText.setText(R.string.download_failed)

                        containerView.downloadStatusText.run {
                            setText(R.string.download_failed)
                            setTextColor(ContextCompat.getColor(context, R.color.acAlert))
                            show()
                        }
                    }
                    else -> containerView.downloadStatusText.gone()
                }

                // Runs after the initialize branch above, so for rows with a download record the
                // record's state is what remains shown.
                containerView.downloadableComponent.updateState(state)
                // Each bind builds a new map with this movieId pointing to this row's component
                // view, replacing any earlier view for that id and dropping other ids mapped to this view.
                downloadableComponentsMap = downloadableComponentsMap.filterValues { it !== containerView.downloadableComponent } + (download.movieId to containerView.downloadableComponent)
            }


            // Set on every bind, including rows without a download record, which then send empty
            // instances in the pair.
            containerView.downloadableComponent.setOnNotTwiceClickListener {
                dlComponentClickCallback?.invoke(Pair(video ?: Video.empty(), downloadVideo
                        ?: DownloadVideo.empty()))
            }

            // The when block above is skipped without a download record, so status text left over
            // from a reused view is hidden here.
            if (downloadVideo == null) {
                containerView.downloadStatusText.gone()
            }
        }

        /**
         * Used both for the initialize flag and for the started state, so both show the same text
         * and colour.
         */
        private fun applyDownloadingText() {
            containerView.downloadStatusText.run {
                setText(R.string.download_in_progress)
                setTextColor(ContextCompat.getColor(context, R.color.acTextColorSub))
                show()
            }
        }
    }

    inner class MoocLinkViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {

        /**
         * Hides the layout's header divider and sets the link title and click for every bind.
         */
        fun bind() {
            containerView.dividerHeader.gone()

            containerView.archiveLinkTitle.run {
                // Inside run on a view, a bare context would resolve to the view's own context, so
                // the adapter's context is named explicitly.
                text = this@DownloadedEpisodeListAdapter.context.getString(R.string.download_episode_mooc_link)
                setOnNotTwiceClickListener { moocLinkClick?.invoke() }
            }

        }
    }

    private inner class FooterViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {

        /**
         * The footer layout needs no data, so binding leaves it unchanged.
         */
        fun bind() {}
    }

    private inner class EmptyViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {

        fun bind(row: DownloadedEpisodeRow) {
            // Shows the message set by addEmpty.
            containerView.emptyTitle.text = row.genericEmptyMessage
        }
    }

    companion object {
        // Row count left once no episode rows remain (header, MOOC link and footer).
        private const val EPISODE_EMPTY_THRESHOLD = 3
    }
}
