/*
 * Lists the downloaded episodes of one video series and hands data loading and progress polling to
 * a presenter. On view creation it restores saved state, reads its arguments, builds the
 * presenter, adapter, toolbar and bus subscriptions in that order, then asks the presenter for the
 * downloaded information, which arrives back through the View contract overrides such as
 * onGetDownloadedInformation and updateDownloadProgress. Download events from the bus are filtered
 * by series id, and each one starts or stops the presenter's progress monitor while the adapter
 * redraws the row. Taps open the video detail screen, with full series data when online and only
 * ids when offline, or start, retry or remove a download through the download tracker.
 */
package com.mellatro.academia.ui.offline

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.annotation.VisibleForTesting
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleRegistry
import com.github.yamamotoj.pikkel.Pikkel
import com.github.yamamotoj.pikkel.PikkelDelegate
import com.mellatro.academia.R
import com.mellatro.academia.extension.hide
import com.mellatro.academia.extension.inflate
import com.mellatro.academia.extension.isConnectingCellular
import com.mellatro.academia.extension.isOnline
import com.mellatro.academia.extension.moveToTop
import com.mellatro.academia.extension.observeOnMainThread
import com.mellatro.academia.extension.show
import com.mellatro.academia.io.persistence.kvs.client.KVSClient
import com.mellatro.academia.model.DownloadVideo
import com.mellatro.academia.model.HttpErrorResponse
import com.mellatro.academia.model.Video
import com.mellatro.academia.model.VideoSeries
import com.mellatro.academia.params.DownloadState
import com.mellatro.academia.params.NetworkSettingType
import com.mellatro.academia.ui.common.Scrollable
import com.mellatro.academia.ui.common.data.ContextMenuParam
import com.mellatro.academia.ui.common.data.ContextMenuRow
import com.mellatro.academia.ui.common.widget.ContextMenuDialogFragment
import com.mellatro.academia.ui.common.widget.NoInitScrollLinearLayoutManager
import com.mellatro.academia.ui.videodetail.VideoDetailActivity
import com.mellatro.academia.ui.videoseries.VideoSeriesActivity
import com.mellatro.academia.util.exo.AcExoDownloadTracker
import com.mellatro.academia.util.observer.bus.RxBus
import com.mellatro.academia.util.observer.event.DownloadEventAfterUpdatedDb
import com.mellatro.academia.util.observer.event.DownloadMenuEvent
import com.mellatro.academia.util.observer.event.DownloadPreStartEvent
import com.mellatro.academia.util.observer.event.DownloadedMovieAfterRemoveEvent
import com.mellatro.academia.util.observer.event.UpdateViewingMovieEvent
import com.trello.rxlifecycle3.components.support.RxFragment
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import io.reactivex.rxkotlin.subscribeBy
import kotlinx.android.synthetic.main.fragment_downloaded_episode.*
import org.kodein.di.Kodein
import org.kodein.di.android.support.kodein
import org.kodein.di.generic.instance

class DownloadedEpisodeListFragment : RxFragment(), Pikkel by PikkelDelegate(), DownloadedEpisodeListContract.View, Scrollable {

    companion object {
        private const val KEY_MOVIE_SERIES_ID = "video-series-id"
        private const val KEY_TITLE = "title"
        /**
         * Builds the fragment with its title and series id in the arguments bundle; initArguments
         * reads them only on a first creation, and after recreation the values come from saved
         * state instead.
         */
        fun create(title: String, seriesId: Long): DownloadedEpisodeListFragment {
            return DownloadedEpisodeListFragment().apply {
                arguments = Bundle().apply {
                    putString(KEY_TITLE, title)
                    putLong(KEY_MOVIE_SERIES_ID, seriesId)
                }
            }
        }
    }

    override val kodein: Kodein by kodein()
    /**
     * Held through the Pikkel state delegate, which onSaveInstanceState saves and onViewCreated
     * restores; it stays 0 until initArguments sets it.
     */
    private var movieSeriesId: Long by state(0)
    private var title: String by state("")
    private val kvs: KVSClient by instance()
    private val downloadTracker: AcExoDownloadTracker by instance()

    private val bus: RxBus by instance()
    private lateinit var adapter: DownloadedEpisodeListAdapter
    private var isOnline = false
    /**
     * Null until onGetDownloadedInformation gets a series; while null, online play and
     * toggleDownload do nothing and a row tap falls back to the offline detail screen.
     */
    private var movieSeries: VideoSeries? = null
    private lateinit var presenter: DownloadedEpisodeListContract.Presenter

    private var registry: LifecycleRegistry? = null
    /**
     * Caches the lifecycle from the superclass as a LifecycleRegistry, so every observer passed to
     * bindLifecycle is added to that same registry.
     */
    override fun getLifecycle(): LifecycleRegistry {
        if (registry == null) registry = super.getLifecycle() as LifecycleRegistry
        return registry!!
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // When container is null this returns null, and the framework then creates no view and
        // does not call onViewCreated.
        return container?.inflate(R.layout.fragment_downloaded_episode)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // State is restored before initArguments so that on recreation the restored id and title
        // are kept; the presenter must exist before initBus, because the UpdateViewingMovieEvent
        // handler calls it, and the adapter must exist before the load results arrive.
        restoreInstanceState(savedInstanceState)
        initArguments(savedInstanceState)
        initPresenter()
        initUIComponents()
        initBus()

        presenter.getDownloadedInformation(movieSeriesId, isOnline = requireContext().isOnline())
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveInstanceState(outState)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The presenter is released only after the fragment itself is destroyed, not when its view
        // is.
        presenter.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun bindLifecycle(observer: LifecycleObserver) {
        lifecycle.addObserver(observer)
    }

    override fun onGetDownloadedInformation(
        series: VideoSeries?, list: List<DownloadVideo>
    ) {
        movieSeries = series
        // The flag is set for a non-null series and is never reset to false here.
        if (series != null)
            isOnline = true
        adapter.initEpisodes(series, list)
        // Rows whose stored state equals the STATE_STARTED ordinal get progress monitoring, but
        // only while the device is online when the list arrives.
        if (requireContext().isOnline()) {
            for (movie in list) {
                if (movie.state == DownloadState.STATE_STARTED.ordinal) {
                    startMonitoring(movie)
                }
            }
        }
    }

    override fun updateDownloadProgress(
        videoId: Long,
        downloadPercentage: Float
    ) {
        // The percentage is truncated for the bar, so 42.7 shows as 42; when the adapter returns
        // no view for the id, the null-checking call skips the update.
        adapter.getDownloadableComponents(videoId)?.findViewById<ProgressBar>(R.id.downloadCircularProgress)
            ?.progress = downloadPercentage.toInt()
    }

    override fun onFailed(error: HttpErrorResponse) {
    }

    override fun showProgress() {
        progress.show()

    }

    override fun hideProgress() {
        progress.hide()
    }

    override fun moveToTop() {
        list.moveToTop()
    }

    private fun initArguments(savedInstanceState: Bundle?) {
        if (savedInstanceState == null) {
            // Falls back to 0 when the fragment has no arguments or the key is missing.
            movieSeriesId = arguments?.getLong(KEY_MOVIE_SERIES_ID, 0L) ?: 0
            title = arguments?.getString(KEY_TITLE) ?: ""
        }
    }

    private fun initPresenter() {
        presenter = DownloadedEpisodeListPresenter(this)
    }

    private fun initBus() {
        // Each subscription is bound to the fragment lifecycle and delivers on the main thread, so
        // the handlers can touch views directly.
        bus.toFilteredObservable(DownloadPreStartEvent::class)
            .bindToLifecycle(this).observeOnMainThread().subscribeBy(
                onNext = {
                    handlePreStartEvent(it as DownloadPreStartEvent)
                }
            )

        bus.toFilteredObservable(DownloadEventAfterUpdatedDb::class)
            .bindToLifecycle(this).observeOnMainThread().subscribeBy(
                onNext = {
                    handleStateChangeEvent(it as DownloadEventAfterUpdatedDb)
                }
            )

        bus.toFilteredObservable(DownloadedMovieAfterRemoveEvent::class)
            .bindToLifecycle(this).observeOnMainThread().subscribeBy(
                onNext = {
                    handleRemoveEvent(it as DownloadedMovieAfterRemoveEvent)
                }
            )

        bus.toFilteredObservable(DownloadMenuEvent::class)
            .bindToLifecycle(this).observeOnMainThread().subscribeBy(
                onNext = { event ->
                    Handler().post {
                        handleContextMenuEvent(event as DownloadMenuEvent)
                    }
                }
            )

        bus.toFilteredObservable(UpdateViewingMovieEvent::class)
            .bindToLifecycle(this).observeOnMainThread().subscribeBy(
                onNext = {
                    presenter.getDownloadedInformation(movieSeriesId, isOnline = requireContext().isOnline())
                }
            )
    }

    private fun initUIComponents() {
        adapter = DownloadedEpisodeListAdapter(requireContext()).apply {
            setMoocLinkClickCallback {
                VideoSeriesActivity.start(this@DownloadedEpisodeListFragment, movieSeriesId)
            }
            // Online with a loaded series, the tapped video is looked up by id in the series, and
            // Video.empty() is passed when it is not found; otherwise only the series id and video
            // id are sent.
            setOnClickMovieCallback { downloadMovie ->
                if (requireContext().isOnline()) {
                    movieSeries?.let { series ->
                        val movie = series.videos?.find { it.id == downloadMovie.movieId }
                            ?: Video.empty()
                        startMovieDetailWhenOnline(series, movie)
                    } ?: run {
                        startMovieDetailWhenOffline(downloadMovie.seriesId, downloadMovie.movieId)
                    }
                } else {
                    startMovieDetailWhenOffline(downloadMovie.seriesId, downloadMovie.movieId)
                }

            }
            setOnClickDisableMovieCallback {
                // Do nothing
            }
            setOnClickDlCallback {
                // The pair holds the Video first and the download record second; an empty record
                // means the video is not downloaded yet, and a download starts only when online
                // and the Video is not empty.
                if (it.second.isEmpty()) {
                    if (requireContext().isOnline() && !it.first.isEmpty())
                        toggleDownload(it.first)
                } else {
                    // Completed and failed downloads open the download context menu; taps in any
                    // other state are ignored.
                    when (DownloadState.of(it.second.state)) {
                        DownloadState.STATE_COMPLETED,
                        DownloadState.STATE_FAILED -> ContextMenuDialogFragment.create(
                            ContextMenuParam(ContextMenuParam.ContextMenuType.DOWNLOAD, downloadVideo = it.second)
                        ).showDialog(requireFragmentManager())
                        else -> {
                            // Nothing
                        }
                    }
                }
            }
        }

        list.apply {
            overScrollMode = View.OVER_SCROLL_NEVER
            layoutManager = NoInitScrollLinearLayoutManager(requireContext())
            adapter = this@DownloadedEpisodeListFragment.adapter
        }
        toolbar.apply {
            showBackButton {
                activity?.onBackPressed()
            }
            setTitle(this@DownloadedEpisodeListFragment.title)
        }
    }

    private fun toggleDownload(movie: Video) {
        // Does nothing until a series is loaded; the tracker is told whether to ask before
        // downloading on the current network.
        movieSeries?.let { series ->
            downloadTracker.toggleDownload(
                activity = requireActivity(), series = series,
                movie = movie, needConfirmNetwork = isNeedNetworkConfirm()
            )
        }
    }

    private fun handlePreStartEvent(event: DownloadPreStartEvent) {
        // Events for other series are dropped, so only rows of this series are touched.
        if (event.series.id != movieSeriesId)
            return
        adapter.applyInitDownloadComponents(event.movie.id)
    }

    private fun handleStateChangeEvent(event: DownloadEventAfterUpdatedDb) {
        if (event.video.seriesId != movieSeriesId)
            return
        // The stored state is an Int compared with the enum ordinals: a started download begins
        // monitoring, completed and failed ones stop it, and other states are ignored.
        when (event.video.state) {
            DownloadState.STATE_STARTED.ordinal -> startMonitoring(event.video)
            DownloadState.STATE_COMPLETED.ordinal -> stopMonitoring(event.video)
            DownloadState.STATE_FAILED.ordinal -> stopMonitoring(event.video)
            else -> {
            }
        }
    }

    private fun handleRemoveEvent(event: DownloadedMovieAfterRemoveEvent) {
        if (event.seriesId != movieSeriesId)
            return
        // A removed download clears its row and also ends any progress polling the presenter holds
        // for that video.
        adapter.applyDownloadComponentsRemoved(event.movieId)
        presenter.stopProgressMonitor(event.movieId)
    }

    private fun startMonitoring(movie: DownloadVideo) {
        adapter.updateDownloadComponents(movie)
        presenter.startProgressMonitor(movie)
    }

    private fun stopMonitoring(movie: DownloadVideo) {
        adapter.updateDownloadComponents(movie)
        presenter.stopProgressMonitor(movie.movieId)
    }

    @VisibleForTesting
    internal fun handleContextMenuEvent(event: DownloadMenuEvent) {
        // The pair holds the chosen row type first and the download record it applies to second.
        when (event.pair.first) {
            ContextMenuRow.RowType.DOWNLOAD_VIDEO_PLAY -> {
                // Online, play needs a loaded series, while offline the series id from the
                // download record is used.
                if (requireContext().isOnline()) {
                    // Online, play needs a loaded series; offline, the download record's series id
                    // is used.
                    movieSeries?.let { series ->
                        val movie = series.videos?.find {
                            it.id == event.pair.second.movieId
                        } ?: Video.empty()
                        startMovieDetailWhenOnline(series, movie)
                    }
                } else {
                    startMovieDetailWhenOffline(
                        event.pair.second.seriesId,
                        event.pair.second.movieId
                    )
                }
            }
            ContextMenuRow.RowType.DOWNLOAD_VIDEO_RETRY -> {
                handleToggleDownload(event)
            }
            ContextMenuRow.RowType.DOWNLOAD_VIDEO_REMOVE -> {
                // The row is cleared before the toggle runs, so the list updates at once instead
                // of waiting for the remove event.
                adapter.applyDownloadComponentsRemoved(event.pair.second.movieId)
                handleToggleDownload(event)
            }
            else -> {}
        }
    }

    private fun handleToggleDownload(event: DownloadMenuEvent) {
        // Online, the toggle happens only when the video is found in the loaded series, and
        // nothing happens otherwise; offline, the tracker works from the stored download record
        // alone.
        if (requireContext().isOnline()) {
            movieSeries?.videos?.find {
                it.id == event.pair.second.movieId
            }?.let { movie ->
                toggleDownload(movie)
            }

        } else {
            downloadTracker.toggleDownloadOffline(downloadVideo = event.pair.second)
        }
    }

    @VisibleForTesting
    internal fun startMovieDetailWhenOnline(
        videoSeries: VideoSeries, video: Video
    ) {
        VideoDetailActivity.start(this@DownloadedEpisodeListFragment, videoSeries, video)
    }

    @VisibleForTesting
    internal fun startMovieDetailWhenOffline(
        movieSeriesId: Long, movieId: Long
    ) {
        VideoDetailActivity.start(this@DownloadedEpisodeListFragment, movieSeriesId, movieId)
    }

    private fun isNeedNetworkConfirm(): Boolean {
        // A confirmation is needed only on a cellular connection while the user's network setting
        // is DEFAULT, and never when not on cellular.
        return if (requireContext().isConnectingCellular()) {
            NetworkSettingType.of(kvs.userDomestic.networkSetting) == NetworkSettingType.DEFAULT
        } else {
            false
        }
    }
}
