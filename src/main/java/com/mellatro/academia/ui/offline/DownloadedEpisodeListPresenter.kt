/*
 * Loads the downloaded episodes of one video series and passes them to the view, and polls the
 * download manager to report per-video download progress. When offline, only the local download
 * records are read and the series is reported as null. When online, the series details are fetched
 * together with those records, and failures are sent to the view as HTTP errors. Progress timers
 * are kept per movie id, emit on the main thread, and are bound to the presenter's lifecycle and
 * disposed again in onDestroy.
 */
package com.mellatro.academia.ui.offline

import com.mellatro.academia.extension.observeOnMainThread
import com.mellatro.academia.extension.subscribeOnNewThread
import com.mellatro.academia.extension.toHttpError
import com.mellatro.academia.model.DownloadVideo
import com.mellatro.academia.model.VideoSeries
import com.mellatro.academia.params.Constants
import com.mellatro.academia.usecase.DownloadMovieFacade
import com.mellatro.academia.usecase.VideosFacade
import com.mellatro.academia.util.exo.AcExoDownloadManager
import com.mellatro.academia.util.json.JsonParser
import com.mellatro.academia.util.observer.RxLifecycleObserver
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import io.reactivex.rxkotlin.subscribeBy
import org.kodein.di.Kodein
import org.kodein.di.generic.instance
import java.util.concurrent.TimeUnit

class DownloadedEpisodeListPresenter(val view: DownloadedEpisodeListContract.View) : RxLifecycleObserver(), DownloadedEpisodeListContract.Presenter {
    /**
     * Taken from the view, so every `by instance()` member below is resolved from the view's
     * container.
     */
    override val kodein: Kodein = view.kodein

    private val videosFacade: VideosFacade by instance()
    private val downloadMovieFacade: DownloadMovieFacade by instance()
    private val acDownloadManager: AcExoDownloadManager by instance()

    /**
     * Holds one progress timer per movie id. Each `+=` replaces this with a new map, and entries
     * are never removed, so a stopped timer keeps its entry until it is replaced or onDestroy
     * runs.
     */
    private var checkProgressTimerMap: Map<Long, Disposable> = mutableMapOf()

    private val parser: JsonParser by instance()

    init {
        // Registers this presenter as a lifecycle observer, which gives the
        // `bindToLifecycle(this)` calls below the events that end their streams.
        view.bindLifecycle(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs after the superclass handling and disposes every stored timer, including ones
        // already stopped by stopProgressMonitor.
        checkProgressTimerMap.forEach { it.value.dispose() }
    }

    override fun getDownloadedInformation(seriesId: Long, isOnline: Boolean) {
        when(isOnline){
            true -> getDownloadedInformationWhenOnline(seriesId)
            false -> getDownloadedEpisodes(seriesId)
        }
    }

    private fun getDownloadedEpisodes(seriesId: Long){
        downloadMovieFacade.findByMovieSeriesId(seriesId)
                .bindToLifecycle(this)
                .subscribeBy(
                        onError = {},
                        onSuccess = {
                            view.onGetDownloadedInformation(null,it)
                        }
                )
    }

    private fun getDownloadedInformationWhenOnline(seriesId: Long){
        // zip emits only after both sources succeed, so the view never receives series details
        // without episodes. If either source fails, one error reaches onFailed and no partial
        // result is delivered.
        Single.zip(
                videosFacade.series(seriesId),
                downloadMovieFacade.findByMovieSeriesId(seriesId),
                BiFunction<VideoSeries, List<DownloadVideo>, Pair<VideoSeries, List<DownloadVideo>>> { series, movies -> Pair(series, movies) }
        )
                .bindToLifecycle(this)
                .subscribeBy(
                        onError = {
                            view.onFailed(it.toHttpError(parser))
                        },
                        onSuccess = {
                            view.onGetDownloadedInformation(it.first,it.second)
                        }
                )
    }

    override fun stopProgressMonitor(videoId: Long) {
        // Only disposes the timer and leaves its entry in the map; an id with no timer does
        // nothing.
        checkProgressTimerMap[videoId]?.dispose()
    }

    /**
     * Monitor download progress.
     */
    override fun startProgressMonitor(downloadVideo: DownloadVideo) {
        // Disposes any earlier timer for the same movie before replacing it, so each movie has at
        // most one poller.
        checkProgressTimerMap[downloadVideo.movieId]?.dispose()
        // Ticks every PROGRESS_MONITOR_PERIOD milliseconds. Ticks are dropped while the main
        // thread is still handling earlier ones, so updates never queue up.
        checkProgressTimerMap += downloadVideo.movieId to Flowable.interval(Constants.PROGRESS_MONITOR_PERIOD, TimeUnit.MILLISECONDS)
                .onBackpressureDrop()
                .bindToLifecycle(this)
                .subscribeOnNewThread()
                .observeOnMainThread()
                .subscribe {
                    // Finds the current download whose request id equals the video's uniqueId. If
                    // it is not in currentDownloads, for example because it has not started or has
                    // left the list, the view receives 0f.
                    view.updateDownloadProgress(downloadVideo.movieId,
                            acDownloadManager.downloadManager.currentDownloads
                                    .firstOrNull { download -> download.request.id == downloadVideo.uniqueId }?.percentDownloaded
                                    ?: 0f)
                }
    }


}
