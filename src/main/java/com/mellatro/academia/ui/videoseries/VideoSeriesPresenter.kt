/*
 * Drives the video series screen: each public method starts one Rx request through an injected
 * facade, binds it to this observer's lifecycle and reports the outcome to a view callback.
 * Dependencies resolve lazily from the view's Kodein container, so the view must provide it before
 * the first call. The constructor registers the presenter with the view's lifecycle, which
 * bindToLifecycle then follows to end subscriptions. Errors from series and favorite requests
 * reach view.onFailed as an HTTP error built with the JSON parser, while failed download and pick
 * lookups are dropped or only logged.
 */
package com.mellatro.academia.ui.videoseries

import com.mellatro.academia.extension.toHttpError
import com.mellatro.academia.model.VideoSeries
import com.mellatro.academia.model.VideoSeriesSetting
import com.mellatro.academia.params.VideoSeriesType
import com.mellatro.academia.usecase.DownloadMovieSeriesFacade
import com.mellatro.academia.usecase.FavoriteFacade
import com.mellatro.academia.usecase.NPUserFacade
import com.mellatro.academia.usecase.TrackerFacade
import com.mellatro.academia.usecase.VideosFacade
import com.mellatro.academia.util.json.JsonParser
import com.mellatro.academia.util.observer.RxLifecycleObserver
import com.mellatro.academia.util.tracking.log.Browse
import com.mellatro.academia.util.tracking.log.param.Display
import com.mellatro.academia.util.user.AcademiaUserManager
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import io.reactivex.Single
import io.reactivex.functions.BiFunction
import io.reactivex.rxkotlin.subscribeBy
import org.kodein.di.Kodein
import org.kodein.di.generic.instance
import timber.log.Timber

class VideoSeriesPresenter(val view: VideoSeriesContract.View) : RxLifecycleObserver(), VideoSeriesContract.Presenter {

    /**
     * Taken from the view, so the lazy instance delegates below resolve against the view's
     * container on first use.
     */
    override val kodein: Kodein = view.kodein
    private val videosFacade by instance<VideosFacade>()
    private val npUserFacade by instance<NPUserFacade>()
    private val favoriteFacade by instance<FavoriteFacade>()
    private val trackerFacade by instance<TrackerFacade>()
    private val downloadMovieSeriesFacade by instance<DownloadMovieSeriesFacade>()
    private val parser by instance<JsonParser>()
    private val manager by instance<AcademiaUserManager>()

    init {
        // Runs at construction so every later bindToLifecycle call has a lifecycle to follow.
        view.bindLifecycle(this)
    }

    override fun getDownloadedSeries(videoSeriesId: Long) {
        // Errors are swallowed, so the view gets a callback only when a download record is found.
        downloadMovieSeriesFacade.findByMovieSeriesId(videoSeriesId)
                .bindToLifecycle(this)
                .subscribeBy(onError = {
                    // ignore
                }, onSuccess = {
                    view.onGetDownloadedMovieSeries(it)
                })
    }

    override fun fetchVideoSeries(id: Long) {
        // Both requests run together and the result waits for both; if either fails the whole zip
        // fails once into onFailed, with no partial refresh. Tracking is sent before the view
        // refresh and only when both succeed.
        Single.zip(videosFacade.series(id), videosFacade.getSettings(), BiFunction<VideoSeries, VideoSeriesSetting, Pair<VideoSeries, VideoSeriesSetting>> { series, settings -> Pair(series, settings) })
                .bindToLifecycle(this)
                .subscribeBy(onError = {
                    view.onFailed(it.toHttpError(parser))
                }, onSuccess = {
                    sendTrackingLog(it.first)
                    view.refreshSeries(it.first, it.second)
                })
    }

    override fun updateVideoSeries(id: Long) {
        videosFacade.series(id)
                .bindToLifecycle(this)
                .subscribeBy(onError = {
                    view.onFailed(it.toHttpError(parser))
                }, onSuccess = {
                    view.updateSeries(it)
                })
    }

    /**
     * Same request as updateVideoSeries; only the view callback differs, which lets the view
     * handle a reload caused by a favorite change separately.
     */
    override fun updateVideoSeriesByFavorite(id: Long) {
        videosFacade.series(id)
                .bindToLifecycle(this)
                .subscribeBy(onError = {
                    view.onFailed(it.toHttpError(parser))
                }, onSuccess = {
                    view.updateSeriesByFavorite(it)
                })
    }

    override fun fetchMyPick(id: Long) {
        // The pick is looked up by the link built from the id, not the raw id, and a failure is
        // only logged at debug level.
        npUserFacade.getMyPick(VideoSeries.link(id))
                .bindToLifecycle(this)
                .subscribeBy(onError = {
                    Timber.d("Not found MyPick: ${VideoSeries.link(id)}")
                }, onSuccess = {
                    view.updatePick(it)
                })
    }

    override fun addFavorite(series: VideoSeries) {
        // The current user is read at call time, so the favorite is registered under whoever is
        // signed in now.
        val user = manager.self
        favoriteFacade.register(user.uid, series)
                .bindToLifecycle(this)
                .subscribeBy(onError = {
                    view.onFailed(it.toHttpError(parser))
                }, onComplete = {
                    view.updateFavorite(true)
                })
    }

    override fun deleteFavorite(series: VideoSeries) {
        val user = manager.self
        // Removal goes through update with the flag set to true rather than a separate delete
        // call; on completion the view is told the series is no longer a favorite.
        favoriteFacade.update(user.uid, series, true)
                .bindToLifecycle(this)
                .subscribeBy(onError = {
                    view.onFailed(it.toHttpError(parser))
                }, onComplete = {
                    view.updateFavorite(false)
                })
    }

    private fun sendTrackingLog(series: VideoSeries) {
        // Only MOOC and EVENT map to a display; any other type gives null and no Browse log is
        // sent.
        val display = when (series.type) {
            VideoSeriesType.MOOC -> Display.MOVIE_SERIES_MOOC
            VideoSeriesType.EVENT -> Display.MOVIE_SERIES_EVENT
            else -> null
        }
        if (display != null) {
            trackerFacade.send(Browse(display, id = series.id))
        }
    }

}
