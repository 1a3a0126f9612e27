/*
 * Adapter that turns a video series, or a list of downloaded videos, into a flat list of rows and
 * binds each row to a view holder picked by its type. The online path builds a header, one episode
 * row per video and a footer. The offline path builds only episode rows and a footer. Callers
 * register callbacks through the setters, fill the list with initEpisodes, then drive later
 * changes through the apply/update methods, which change matching rows in place and notify the
 * RecyclerView. Episode holders record their download view per video id so callers can reach it
 * through getDownloadableComponents.
 */
package com.mellatro.academia.ui.videoseries

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.mellatro.academia.R
import com.mellatro.academia.extension.convertByteLongToMegaByteLong
import com.mellatro.academia.extension.formatMs
import com.mellatro.academia.extension.gone
import com.mellatro.academia.extension.inflate
import com.mellatro.academia.extension.load
import com.mellatro.academia.extension.setOnNotTwiceClickListener
import com.mellatro.academia.extension.show
import com.mellatro.academia.extension.visible
import com.mellatro.academia.model.DownloadVideo
import com.mellatro.academia.model.Video
import com.mellatro.academia.model.VideoSeries
import com.mellatro.academia.params.DownloadState
import com.mellatro.academia.params.VideoSeriesType
import com.mellatro.academia.ui.common.view.DownloadableComponentView
import com.mellatro.academia.ui.common.view.GenericErrorViewHolder
import com.mellatro.academia.ui.videoseries.data.EpisodeRow
import com.mellatro.academia.ui.videoseries.data.EpisodeRow.RowType
import com.mellatro.academia.usecase.ImageFacade
import com.mellatro.academia.util.user.AcademiaUserManager

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.row_episode.*
import kotlinx.android.synthetic.main.row_episode_header.*

import org.kodein.di.KodeinAware
import org.kodein.di.android.kodein
import org.kodein.di.generic.instance

class VideoSeriesEpisodeAdapter(private val context: Context) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>(), KodeinAware {
    /**
     * Dependencies come from the context's Kodein container; imageFacade and manager are resolved
     * lazily, on first access.
     */
    override val kodein by kodein(context)
    /**
     * Backing list for the RecyclerView; a row's index here is its adapter position.
     */
    private val rows: MutableList<EpisodeRow> = mutableListOf()
    private val imageFacade: ImageFacade by instance()
    private val manager: AcademiaUserManager by instance()

    /**
     * All callbacks are optional; while one is unset, the matching click or switch change does
     * nothing because of the ?.invoke calls.
     */
    private var dlClickCallback: ((Pair<Video, DownloadVideo>) -> Unit)? = null
    private var movieCallback: ((Video) -> Unit)? = null
    private var dlMovieCallback: ((DownloadVideo) -> Unit)? = null
    private var autoPlayCallback: ((Boolean) -> Unit)? = null

    private var movies: List<Video> = emptyList()

    /**
     * Read-only map that is replaced on every episode bind, keyed by video id; only online episode
     * rows add entries.
     */
    private var downloadableComponentsMap: Map<Long, DownloadableComponentView> = mutableMapOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // viewType is the ordinal returned by getItemViewType, mapped back to a RowType so each
        // type gets its own layout.
        return when (RowType.of(viewType)) {
            RowType.HEADER -> HeaderViewHolder(parent.inflate(R.layout.row_episode_header))
            RowType.EPISODE -> EpisodeViewHolder(parent.inflate(R.layout.row_episode))
            RowType.FOOTER -> FooterViewHolder(parent.inflate(R.layout.row_episode_footer))
            RowType.GENERIC_ERROR -> GenericErrorViewHolder(parent.inflate(R.layout.row_generic_error))
        }
    }

    /**
     * The casts hold because onCreateViewHolder built the holder from the same row type that
     * getItemViewType reported for this position.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = rows[position]
        when (item.type) {
            RowType.HEADER -> (holder as HeaderViewHolder).bind(item)
            RowType.EPISODE -> (holder as EpisodeViewHolder).bind(item)
            RowType.FOOTER -> (holder as FooterViewHolder).bind()
            RowType.GENERIC_ERROR -> (holder as GenericErrorViewHolder).bind(item.genericErrorMessage)
        }
    }

    override fun getItemCount() = rows.size
    /**
     * The enum ordinal is the view type, so rows of equal type share recycled holders.
     */
    override fun getItemViewType(position: Int) = rows[position].type.ordinal

    fun setOnClickMovieCallback(callback: (movie: Video) -> Unit) {
        this.movieCallback = callback
    }

    fun setOnClickDlMovieCallback(callback: (downloadVideo: DownloadVideo) -> Unit) {
        this.dlMovieCallback = callback
    }

    fun setOnChangeAutoPlayCallback(callback: (autoPlay: Boolean) -> Unit) {
        this.autoPlayCallback = callback
    }

    fun setOnClickDownloadableComponentCallback(callback: (Pair<Video, DownloadVideo>) -> Unit) {
        this.dlClickCallback = callback
    }

    /**
     * Matches the first row whose movie id equals videoId (offline rows have no movie and never
     * match), then clears its download so the next bind shows the downloadable state.
     */
    fun applyDownloadComponentsRemoved(videoId: Long) {
        val row = rows.find { it.movie != null && it.movie?.id == videoId }
        row?.let {
            rows[rows.indexOf(it)].downloadVideo = null
        }
        notifyItemChanged(rows.indexOf(row))
    }

    /**
     * Flags the matching row so its next bind shows the initialized state and the in-progress
     * text.
     */
    fun applyInitDownloadComponents(videoId: Long) {
        val row = rows.find { it.movie != null && it.movie?.id == videoId }
        row?.let {
            it.needDownloadInitialize = true
        }
        notifyItemChanged(rows.indexOf(row))
    }

    /**
     * Clears the initialize flag and stores the download, whose state then decides the component
     * state and status text on rebind.
     */
    fun updateDownloadComponents(downloadVideo: DownloadVideo) {
        val row = rows.find { it.movie != null && it.movie?.id == downloadVideo.movieId }
        row?.let {
            it.needDownloadInitialize = false
            it.downloadVideo = downloadVideo
        }
        notifyItemChanged(rows.indexOf(row))
    }

    /**
     * Returns the view last bound for this id; gives null if that row was never bound online.
     */
    fun getDownloadableComponents(videoId: Long): DownloadableComponentView? {
        return downloadableComponentsMap[videoId]
    }

    /**
     * Expects every episode row to carry a movie, since it is read with !!. A row's movie is
     * replaced only when the series copy has a different progress value; the whole list is then
     * redrawn.
     */
    fun updateProgress(series: VideoSeries) {
        rows.forEach { row ->
            if (row.type == RowType.EPISODE) {
                val video = series.videos.firstOrNull { it.id == row.movie!!.id }
                if (video != null && video.progress != row.movie!!.progress) {
                    row.movie = video
                }
            }
        }
        notifyDataSetChanged()
    }

    /**
     * Example: videos with ids 1 and 2 plus one download with movieId 2 give four rows: header,
     * episode 1 without a download, episode 2 with it, and footer.
     */
    fun initEpisodes(series: VideoSeries, autoPlay: Boolean, downloadVideos: List<DownloadVideo>) {
        rows.clear()
        rows.add(EpisodeRow(RowType.HEADER, series, autoPlay = autoPlay, discriminator = series.type))
        movies = series.videos
        series.videos.forEach {
            val downloadVideo = downloadVideos.firstOrNull { dl -> dl.movieId == it.id }
            rows.add(EpisodeRow(RowType.EPISODE, movie = it, downloadVideo = downloadVideo, discriminator = series.type))
        }
        rows.add(EpisodeRow(RowType.FOOTER))
        notifyDataSetChanged()
    }

    /**
     * Offline list without a header; each download becomes one episode row marked not online.
     */
    fun initEpisodes(downloadVideos: List<DownloadVideo>) {
        rows.clear()
        downloadVideos.forEach {
            rows.add(EpisodeRow(RowType.EPISODE, downloadVideo = it, online = false))
        }
        rows.add(EpisodeRow(RowType.FOOTER))
        notifyDataSetChanged()
    }

    /**
     * Appends after whatever rows exist, so after init the error row comes below the footer.
     */
    fun showGenericError(message: String) {
        rows.add(EpisodeRow(RowType.GENERIC_ERROR, genericErrorMessage = message))
        notifyDataSetChanged()
    }

    inner class HeaderViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView),
        LayoutContainer {
        /**
         * A missing series shows a total duration of 0 ms.
         */
        fun bind(row: EpisodeRow) {
            episodeTotalLength.text =
                context.getString(
                    R.string.video_series_total_duration,
                    (row.series?.duration ?: 0L).formatMs(context)
                )
            // A row without a discriminator is treated as MOOC, so the auto-play controls stay
            // visible.
            autoPlayVisibility(row.discriminator ?: VideoSeriesType.MOOC)
            autoPlaySwitch.isChecked = row.autoPlay
            // The listener first rewrites the header row and then tells the caller, so the row
            // already holds the new value when the callback runs.
            autoPlaySwitch.setOnCheckedChangeListener { _, isChecked ->
                updateAutoPlay(isChecked)
                autoPlayCallback?.invoke(isChecked)
            }
        }

        private fun autoPlayVisibility(discriminator: VideoSeriesType) {
            val show = discriminator == VideoSeriesType.MOOC
            autoPlayTitle.visible(show, false)
            autoPlaySwitch.visible(show, false)
        }

        /**
         * Replaces the header row with an updated copy at the same index and sends no
         * notification; the switch already shows the new state.
         */
        fun updateAutoPlay(autoPlay: Boolean) {
            val headerIndex = rows.indexOfFirst { it.type == RowType.HEADER }
            if (headerIndex >= 0) {
                val newRow = rows[headerIndex].update(autoPlay = autoPlay)
                rows.removeAt(headerIndex)
                rows.add(headerIndex, newRow)
            }
        }
    }

    inner class EpisodeViewHolder(override val containerView: View) :
        RecyclerView.ViewHolder(containerView),
        LayoutContainer {
        fun bind(row: EpisodeRow) {
            val downloadVideo = row.downloadVideo
            // Removal compares views by identity (!==), so only entries pointing at this exact
            // component view are dropped.
            downloadableComponentsMap = downloadableComponentsMap.filterValues { it !== downloadableComponent }
            if (row.online) {
                // An online row without a movie leaves the whole bind early, download state
                // included.
                val video = row.movie ?: return
                // Playback is allowed when the user has authority or the video has any
                // free-viewing entry.
                val hasAuthority = video.hasAuthority(manager) || !video.freeViewing.isEmpty()
                episodeNumber.text =
                    context.getString(R.string.video_series_episode_row_title, video.episodeNumber ?: 0)
                episodeTitle.text = video.title
                episodeLength.text = video.getLength(context)
                thumbnail.load(imageFacade, video.thumbnailImageUrl)
                movieProgress.setProgress(video.progress.toFloat())
                playIcon.visible(hasAuthority)
                lockIcon.visible(!hasAuthority)
                lockBg.visible(!hasAuthority)
                container.setOnNotTwiceClickListener {
                    movieCallback?.invoke(video)
                }
                downloadableComponent.setOnNotTwiceClickListener {
                    // When no download exists, an empty DownloadVideo is passed, so the callback
                    // always gets a full pair.
                    dlClickCallback?.invoke(Pair(video, downloadVideo ?: DownloadVideo.empty()))
                }
                // The progress layout inside the component gets the same handler, so taps on it
                // reach the callback too.
                downloadableComponent.findViewById<FrameLayout>(R.id.downloadingProgressLayout).setOnNotTwiceClickListener {
                    dlClickCallback?.invoke(Pair(video, downloadVideo ?: DownloadVideo.empty()))
                }
                // Each bind stores the view under the video id and replaces any earlier entry for
                // that id. Entries held by this view for other ids are dropped at the start of bind.
                downloadableComponentsMap = (downloadableComponentsMap + (video.id to downloadableComponent))

            } else if (downloadVideo != null) {
                // Offline rows check only the user's authority on the download itself.
                val hasAuthority = downloadVideo.hasAuthority(manager)
                episodeNumber.text =
                    context.getString(R.string.video_series_episode_row_title, downloadVideo.episodeNumber)
                episodeTitle.text = downloadVideo.title
                episodeLength.text = context.getString(
                    R.string.download_series_movie_size_text, downloadVideo.getLength(context),
                    convertByteLongToMegaByteLong(downloadVideo.movieSize)
                )
                thumbnail.setImageBitmap(downloadVideo.thumbnail)
                movieProgress.setProgress(downloadVideo.progress.toFloat())
                playIcon.visible(hasAuthority)
                lockIcon.visible(!hasAuthority)
                lockBg.visible(!hasAuthority)
                container.setOnNotTwiceClickListener {
                    // Taps on a locked offline row are ignored.
                    if (hasAuthority) {
                        dlMovieCallback?.invoke(downloadVideo)
                    }
                }
            }

            // Component state is chosen in order: a pending initialize shows INITIALIZED, no
            // download shows DOWNLOADABLE, and a present download then sets its own state further
            // down. Example: initialize pending with a STARTED download ends in STARTED.
            if (row.needDownloadInitialize) {
                downloadableComponent.updateState(DownloadState.STATE_INITIALIZED)
                applyDownloadingText()
            } else if (downloadVideo == null) {
                // ダウンロード未実施
                movieEpisodeDownloadStatusText.gone()
                downloadableComponent.updateState(DownloadState.STATE_DOWNLOADABLE)
            }
            downloadVideo?.let {
                when (DownloadState.of(it.state)) {
                    DownloadState.STATE_COMPLETED -> {
                        movieEpisodeDownloadStatusText.gone()
                    }
                    DownloadState.STATE_STARTED -> {
                        applyDownloadingText()
                    }
                    // A failed download shows its message in the alert color.
                    DownloadState.STATE_FAILED -> {
                        movieEpisodeDownloadStatusText.setText(R.string.download_failed)
                        movieEpisodeDownloadStatusText.apply {
                            setText(R.string.download_failed)
                            setTextColor(ContextCompat.getColor(context, R.color.acAlert))
                            show()
                        }
                    }
                    else -> {
                        // For other states the status text is hidden, unless an initialize is
                        // pending and the in-progress text set above must stay.
                        if (!row.needDownloadInitialize) movieEpisodeDownloadStatusText.gone()
                    }
                }
                // When a download exists its stored state always decides the component state last.
                downloadableComponent.updateState(DownloadState.of(it.state))
            }
        }

        /**
         * Shared by the initialize and started cases, in the secondary text color.
         */
        private fun applyDownloadingText() {
            movieEpisodeDownloadStatusText.apply {
                setText(R.string.download_in_progress)
                setTextColor(ContextCompat.getColor(context, R.color.acTextColorSub))
                show()
            }
        }
    }

    /**
     * A nested class rather than inner, so the footer holder has no access to adapter state; its
     * bind has nothing to fill.
     */
    private class FooterViewHolder(override val containerView: View) :
        RecyclerView.ViewHolder(containerView),
        LayoutContainer {
        fun bind() {
        }
    }
}
