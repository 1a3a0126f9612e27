/*
 * Presenter for the episode list of a video series: it polls download progress per movie on a
 * timer, loads a series' downloaded movies, and saves the autoplay setting, sending results and
 * errors to the view. Services come lazily from the view's Kodein container. The init block
 * registers this lifecycle observer with the view, so every Rx chain bound here ends with that
 * lifecycle. Progress timers are kept per movie id and are all disposed on destroy.
 */
package com.mellatro.academia.ui.videoseries

import com.mellatro.academia.extension.observeOnMainThread
import com.mellatro.academia.extension.subscribeOnNewThread
import com.mellatro.academia.extension.toHttpError
import com.mellatro.academia.model.DownloadVideo
import com.mellatro.academia.model.VideoSeriesSetting
import com.mellatro.academia.usecase.DownloadMovieFacade
import com.mellatro.academia.usecase.VideosFacade
import com.mellatro.academia.util.exo.AcExoDownloadManager
import com.mellatro.academia.util.json.JsonParser
import com.mellatro.academia.util.observer.RxLifecycleObserver
import com.mellatro.academia.util.observer.bus.RxBus
import com.mellatro.academia.util.observer.event.VideoSettingUpdateEvent
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import io.reactivex.Flowable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import org.kodein.di.Kodein
import org.kodein.di.generic.instance
import java.util.LinkedHashMap
import java.util.concurrent.TimeUnit

class VideoSeriesEpisodePresenter(private val view: VideoSeriesEpisodeContract.View) : RxLifecycleObserver(), VideoSeriesEpisodeContract.Presenter {

    /**
     * Timer で定期実行する時間間隔[ミリ秒]
     */
    companion object {
        /**
         * At 500, each monitored movie gets about two progress updates per second.
         */
        private const val PERIOD: Long = 500
    }

    override val kodein: Kodein = view.kodein

    private val videosFacade: VideosFacade by instance()
    private val downloadMovieFacade: DownloadMovieFacade by instance()
    private val acDownloadManager: AcExoDownloadManager by instance()
    /**
     * Holds the active progress timers keyed by movie id. Each start swaps in a new map rather
     * than mutating this one, so at most one timer per id is kept.
     */
    private var checkProgressTimerMap: Map<Long, Disposable> = LinkedHashMap()
    private val parser: JsonParser by instance()
    private val bus: RxBus by instance()

    init {
        view.bindLifecycle(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        checkProgressTimerMap.forEach { (_, disposable) -> disposable.dispose() }
    }

    /**
     * ダウンロード進捗監視
     */
    override fun startProgressMonitor(downloadVideo: DownloadVideo) {
        // Disposes any earlier timer for the same movie, so a repeated start does not leave two
        // timers updating one row.
        checkProgressTimerMap[downloadVideo.movieId]?.dispose()
        // If the main thread falls behind, ticks are dropped. Ticks are produced on a new thread
        // and delivered on the main thread, where the view is touched.
        checkProgressTimerMap = checkProgressTimerMap + (downloadVideo.movieId to Flowable.interval(PERIOD, TimeUnit.MILLISECONDS)
                .onBackpressureDrop()
                .bindToLifecycle(this)
                .subscribeOnNewThread()
                .observeOnMainThread()
                .subscribe {
                    val downloadManager = acDownloadManager.downloadManager
                    // Matches the running download whose request id equals the video's uniqueId.
                    // If none is current, for example when it is finished or not queued, the view
                    // gets 0.0f.
                    val download = downloadManager.currentDownloads.firstOrNull { it.request.id == downloadVideo.uniqueId }
                    view.updateDownloadProgress(downloadVideo.movieId, download?.percentDownloaded ?: 0.0f)
                })
    }

    override fun stopProgressMonitor(videoId: Long) {
        // Only disposes the timer; the map entry stays until a later start for the same id
        // replaces it.
        checkProgressTimerMap[videoId]?.dispose()
    }

    override fun getDownloadMovies(videoSeriesId: Long) {
        // On error, the parser converts the failure into the HTTP error model before it reaches
        // the view; on success, the loaded movies go to onGetDownloadMovies.
        downloadMovieFacade.findByMovieSeriesId(videoSeriesId)
                .bindToLifecycle(this)
                .subscribeBy({
                    view.onFailed(it.toHttpError(parser))

                }, {
                    view.onGetDownloadMovies(it)
                })
    }

    override fun updateAutoPlay(autoPlay: Boolean) {
        // The setting event is sent on the bus only after the save completes, so listeners never
        // see an autoplay value that failed to save.
        videosFacade.postSettings(autoPlay)
                .bindToLifecycle(this)
                .subscribeBy(
                    onError = {
                        view.onFailed(it.toHttpError(parser))
                    },
                    onComplete = {
                        bus.send(VideoSettingUpdateEvent(VideoSeriesSetting(autoPlay)))
                    }
                )
    }
}
