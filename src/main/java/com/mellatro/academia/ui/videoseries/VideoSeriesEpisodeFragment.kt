/*
 * Shows the episodes of one video series in a list and keeps each row's download controls in step
 * with download events. onViewCreated reads connectivity, restores saved state, reads arguments,
 * builds the presenter and the list, subscribes to bus events, and only then asks the presenter
 * for downloaded videos. The presenter answers through onGetDownloadMovies, which fills the
 * adapter and restarts progress monitoring. Online, rows come from the series model plus its
 * downloads; offline, only downloaded videos are listed and detail screens are opened by id. Bus
 * events for other series are dropped by comparing against movieSeriesId.
 */
package com.mellatro.academia.ui.videoseries

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleRegistry
import com.github.yamamotoj.pikkel.Pikkel
import com.github.yamamotoj.pikkel.PikkelDelegate
import com.mellatro.academia.R
import com.mellatro.academia.extension.inflate
import com.mellatro.academia.extension.isConnectingCellular
import com.mellatro.academia.extension.isOnline
import com.mellatro.academia.extension.observeOnMainThread
import com.mellatro.academia.io.persistence.kvs.client.KVSClient
import com.mellatro.academia.model.DownloadVideo
import com.mellatro.academia.model.HttpErrorResponse
import com.mellatro.academia.model.Video
import com.mellatro.academia.model.VideoSeries
import com.mellatro.academia.model.VideoSeriesSetting
import com.mellatro.academia.params.DownloadState
import com.mellatro.academia.params.NetworkSettingType
import com.mellatro.academia.ui.common.data.ContextMenuParam
import com.mellatro.academia.ui.common.data.ContextMenuRow.RowType
import com.mellatro.academia.ui.common.error.ErrorHandler
import com.mellatro.academia.ui.common.error.ErrorHandlerDelegate
import com.mellatro.academia.ui.common.widget.ContextMenuDialogFragment
import com.mellatro.academia.ui.common.widget.NoInitScrollLinearLayoutManager
import com.mellatro.academia.ui.videodetail.VideoDetailActivity
import com.mellatro.academia.util.exo.AcExoDownloadTracker
import com.mellatro.academia.util.observer.bus.RxBus
import com.mellatro.academia.util.observer.event.DownloadEventAfterUpdatedDb
import com.mellatro.academia.util.observer.event.DownloadMenuEvent
import com.mellatro.academia.util.observer.event.DownloadPreStartEvent
import com.mellatro.academia.util.observer.event.DownloadedMovieAfterRemoveEvent
import com.mellatro.academia.util.user.AcademiaUserManager
import com.trello.rxlifecycle3.components.support.RxFragment
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import io.reactivex.rxkotlin.subscribeBy
import kotlinx.android.synthetic.main.fragment_movie_series_episode.*
import org.kodein.di.android.support.closestKodein
import org.kodein.di.generic.instance

class VideoSeriesEpisodeFragment : RxFragment(),
    ErrorHandler by ErrorHandlerDelegate(),
    VideoSeriesEpisodeContract.View,
    Pikkel by PikkelDelegate() {

    companion object {

        private const val KEY_MOVIE_SERIES = "video-series"
        private const val KEY_MOVIE_SETTINGS = "video-settings"
        private const val KEY_MOVIE_SERIES_ID = "video-series-Id"

        /**
         * Used when the full series is at hand; no id is stored, so initArguments falls back to
         * the model's id for movieSeriesId.
         */
        fun create(model: VideoSeries, setting: VideoSeriesSetting): VideoSeriesEpisodeFragment {
            return VideoSeriesEpisodeFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(KEY_MOVIE_SERIES, model)
                    putParcelable(KEY_MOVIE_SETTINGS, setting)
                }
            }
        }

        /**
         * Used when only the series id is known; model and settings keep their empty and default
         * values.
         */
        fun create(movieSeriesId: Long): VideoSeriesEpisodeFragment {
            return VideoSeriesEpisodeFragment().apply {
                arguments = Bundle().apply {
                    putLong(KEY_MOVIE_SERIES_ID, movieSeriesId)
                }
            }
        }
    }

    override val kodein by closestKodein()
    private val manager: AcademiaUserManager by instance()
    private val downloadTracker: AcExoDownloadTracker by instance()
    private val bus: RxBus by instance()
    private val kvs: KVSClient by instance()
    /**
     * These Pikkel-backed fields are written by saveInstanceState and read back by
     * restoreInstanceState, so they survive recreation.
     */
    private var movieSeriesId by state(0L)
    private var isOnline by state(true)
    private var model by state(VideoSeries.empty())
    private var settings by state(VideoSeriesSetting.default())
    private lateinit var adapter: VideoSeriesEpisodeAdapter

    // Contract
    private lateinit var presenter: VideoSeriesEpisodeContract.Presenter

    // lifecycle
    private var registry: LifecycleRegistry? = null
    /**
     * Casts super's lifecycle to LifecycleRegistry once and caches it; bindLifecycle adds the
     * presenter's observers to this registry.
     */
    override fun getLifecycle(): LifecycleRegistry {
        if (registry == null) {
            registry = super.getLifecycle() as LifecycleRegistry
        }
        return registry!!
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return container?.inflate(R.layout.fragment_movie_series_episode)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // restoreInstanceState runs next, so on recreation the saved flag replaces this fresh
        // reading.
        isOnline = requireContext().isOnline()

        restoreInstanceState(savedInstanceState)
        // Arguments are read only on a first start; afterwards the restored state is kept.
        initArguments(savedInstanceState)
        initPresenter()
        initUIComponents()
        // The bus handlers use the adapter, so initUIComponents must have run first.
        initBus()

        // Runs last because the presenter's answer arrives in onGetDownloadMovies, which needs the
        // adapter and model to be ready.
        initListParams()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveInstanceState(outState)
    }

    override fun bindLifecycle(observer: LifecycleObserver) {
        lifecycle.addObserver(observer)
    }

    // VideoSeriesEpisodeContract.View
    override fun onFailed(error: HttpErrorResponse) {
        // The lambda hands the error on to the adapter.
        showError(
            episodeContainer,
            error,
            {
                adapter.showGenericError(it)
            }
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.onDestroy()
    }

    override fun onGetDownloadMovies(videos: List<DownloadVideo>) {
        // Online rows are built from the series model with its autoplay setting and the downloads;
        // offline only the downloaded videos are shown.
        if (isOnline) {
            adapter.initEpisodes(model, settings.autoPlay, videos)
        } else {
            adapter.initEpisodes(videos)
        }
        // Resume progress monitoring for downloads that are already running
        videos.forEach {
            // Only STATE_STARTED downloads get a monitor; monitors are stopped again in
            // handleStateChangeEvent and handleRemoveEvent.
            if (DownloadState.of(it.state) == DownloadState.STATE_STARTED) {
                presenter.startProgressMonitor(it)
            }
        }
    }

    override fun updateDownloadProgress(videoId: Long, downloadPercentage: Float) {
        // A missing row or progress view means the update is skipped; the percentage is truncated,
        // so 42.9 shows as 42.
        val component = adapter.getDownloadableComponents(videoId)
        val progress = component?.findViewById<ProgressBar?>(R.id.downloadCircularProgress)
        progress?.let {
            it.progress = downloadPercentage.toInt()
        }
    }

    // Internal
    fun initListParams() {
        // Online the series model's id is used; offline the id from arguments or restored state,
        // since the model may be empty.
        presenter.getDownloadMovies(if (isOnline) model.id else movieSeriesId)
    }

    /**
     * Replaces the kept model, so later clicks and context-menu lookups search the new series'
     * videos.
     */
    fun updateEpisode(series: VideoSeries) {
        this.model = series
        adapter.updateProgress(series)
    }

    private fun initPresenter() {
        // If the view is created again on the same fragment instance, the old presenter is
        // destroyed before being replaced.
        if (::presenter.isInitialized) presenter.onDestroy()
        presenter = VideoSeriesEpisodePresenter(this)
    }

    private fun initArguments(savedInstanceState: Bundle?) {
        if (savedInstanceState == null) {
            model = arguments?.getParcelable<VideoSeries>(KEY_MOVIE_SERIES) ?: VideoSeries.empty()
            settings = arguments?.getParcelable<VideoSeriesSetting>(KEY_MOVIE_SETTINGS)
                ?: VideoSeriesSetting.default()
            // create(model, setting) passes no id, so the model's id is used.
            movieSeriesId = arguments?.getLong(KEY_MOVIE_SERIES_ID, model.id) ?: model.id
        }
    }

    private fun initUIComponents() {
        initRecyclerView()
    }

    private fun initBus() {
        // Each subscription ends with the fragment's lifecycle and delivers on the main thread;
        // the cast restores the event type the filter selected.
        bus.toFilteredObservable(DownloadPreStartEvent::class)
            .bindToLifecycle(this)
            .observeOnMainThread()
            .subscribeBy(onNext = { handlePreStartEvent(it as DownloadPreStartEvent) })
        bus.toFilteredObservable(DownloadEventAfterUpdatedDb::class)
            .bindToLifecycle(this)
            .observeOnMainThread()
            .subscribeBy(onNext = { handleStateChangeEvent(it as DownloadEventAfterUpdatedDb) })
        bus.toFilteredObservable(DownloadedMovieAfterRemoveEvent::class)
            .bindToLifecycle(this)
            .observeOnMainThread()
            .subscribeBy(onNext = { handleRemoveEvent(it as DownloadedMovieAfterRemoveEvent) })
        bus.toFilteredObservable(DownloadMenuEvent::class)
            .bindToLifecycle(this)
            .observeOnMainThread()
            .subscribeBy(onNext = { Handler().post { handleContextMenuEvent(it as DownloadMenuEvent) } })
    }

    private fun initRecyclerView() {

        adapter = VideoSeriesEpisodeAdapter(requireContext())
        adapter.apply {
            // Online, a row opens only if the user has authority or the video has free viewing;
            // otherwise the click does nothing. Offline the detail is opened by id.
            setOnClickMovieCallback { movie ->
                if (requireContext().isOnline()) {
                    if (movie.hasAuthority(manager) || !movie.freeViewing.isEmpty()) {
                        startMovieDetailWhenOnline(movie)
                    }
                } else {
                    startMovieDetailWhenOffline(movie.id)
                }
            }
            setOnClickDlMovieCallback { downloadedMovie ->
                startMovieDetailWhenOffline(downloadedMovie.movieId)
            }
            setOnChangeAutoPlayCallback { autoPlay ->
                presenter.updateAutoPlay(autoPlay)
            }
            // pair.first is the row's video and pair.second its download record.
            setOnClickDownloadableComponentCallback click@{ pair ->
                // オンライン + ユーザ権限に応じてのみダウンロードさせる
                if (pair.second.isEmpty() && requireContext().isOnline()) {
                    if (pair.first.hasAuthority(manager)) {
                        toggleDownload(pair.first)
                    }
                    return@click
                }

                // When a download record exists, or the device is offline, a context menu is shown
                // for these four states; any other state is ignored.
                when (DownloadState.of(pair.second.state)) {
                    DownloadState.STATE_INITIALIZED,
                    DownloadState.STATE_STARTED,
                    DownloadState.STATE_COMPLETED,
                    DownloadState.STATE_FAILED -> {
                        ContextMenuDialogFragment.create(
                            ContextMenuParam(
                                ContextMenuParam.ContextMenuType.DOWNLOAD,
                                downloadVideo = pair.second
                            )
                        ).showDialog(requireFragmentManager())
                    }
                    else -> {}
                }
            }
        }

        list.overScrollMode = View.OVER_SCROLL_NEVER
        // Sets the layout manager and adapter only after the adapter's callbacks are in place.
        list.layoutManager = NoInitScrollLinearLayoutManager(requireContext())
        list.adapter = adapter
    }

    private fun toggleDownload(movie: Video) {
        // The tracker gets the whole series as well as the video, plus whether to ask before
        // downloading on cellular.
        downloadTracker.toggleDownload(
            requireActivity(),
            model,
            movie,
            needConfirmNetwork = isNeedNetworkConfirm()
        )
    }

    // Event
    private fun handlePreStartEvent(event: DownloadPreStartEvent) {
        // Only events for the series this fragment shows are applied.
        if (event.series.id != movieSeriesId) return

        adapter.applyInitDownloadComponents(event.movie.id)
    }

    private fun handleStateChangeEvent(event: DownloadEventAfterUpdatedDb) {
        if (event.video.seriesId != movieSeriesId) return

        // The stored state is compared with enum ordinals; states other than these three leave the
        // row unchanged.
        when (event.video.state) {
            DownloadState.STATE_STARTED.ordinal -> {
                adapter.updateDownloadComponents(event.video)
                // A started download gets a progress monitor, while completed and failed ones stop
                // theirs.
                presenter.startProgressMonitor(event.video)
            }
            DownloadState.STATE_COMPLETED.ordinal -> {
                adapter.updateDownloadComponents(event.video)
                presenter.stopProgressMonitor(event.video.movieId)
            }
            DownloadState.STATE_FAILED.ordinal -> {
                adapter.updateDownloadComponents(event.video)
                presenter.stopProgressMonitor(event.video.movieId)
            }
        }
    }

    private fun handleRemoveEvent(event: DownloadedMovieAfterRemoveEvent) {
        if (event.seriesId != movieSeriesId) return

        // Clears the row's download controls, then stops any monitor still running for that movie.
        adapter.applyDownloadComponentsRemoved(event.movieId)
        presenter.stopProgressMonitor(event.movieId)
    }

    /**
     * Finds the video by the download record's movieId; if the kept model has no matching video,
     * the remove, retry and cancel rows do nothing.
     */
    fun handleContextMenuEvent(event: DownloadMenuEvent) {
        when (event.pair.first) {
            RowType.DOWNLOAD_VIDEO_PLAY -> {
                if (requireContext().isOnline()) {
                    // Online playback needs a full Video, so a missing match falls back to
                    // Video.empty().
                    startMovieDetailWhenOnline(model.videos.find { it.id == event.pair.second.movieId }
                        ?: Video.empty())
                } else {
                    startMovieDetailWhenOffline(event.pair.second.movieId)
                }
            }

            // All three actions go through toggleDownload; the tracker decides what toggling means
            // for the download's current state.
            RowType.DOWNLOAD_VIDEO_REMOVE,
            RowType.DOWNLOAD_VIDEO_RETRY,
            RowType.DOWNLOAD_VIDEO_CANCEL -> {
                model.videos.find { it.id == event.pair.second.movieId }?.let {
                    toggleDownload(it)
                }
            }

            else -> Unit // NOP
        }
    }

    private fun startMovieDetailWhenOnline(movie: Video) {
        // Passes the full series and video objects, for use when online.
        VideoDetailActivity.start(this, model, movie)
    }

    private fun startMovieDetailWhenOffline(movieId: Long) {
        // Passes only ids, which is all that is needed for downloaded content offline.
        VideoDetailActivity.start(this, movieSeriesId, movieId)
    }

    private fun isNeedNetworkConfirm(): Boolean {
        // Confirmation is asked only on a cellular connection while the user's network setting is
        // still DEFAULT.
        return requireContext().isConnectingCellular() &&
                NetworkSettingType.of(kvs.userDomestic.networkSetting) == NetworkSettingType.DEFAULT
    }
}
