/*
 * Presenter for the home screen that loads the summary, favorites, viewing history and downloaded
 * series and videos, then pushes them to the view. The fetch methods zip several facade calls into
 * one result. updateOwnList then runs updateTTL, which matches each saved series and its videos
 * against the server's status for that series and either refreshes or disables them before the
 * view sees the list. It also registers the push token when a stored flag asks for it, deletes
 * downloaded series and hides the summary notification. Its Rx chains are bound to the view's
 * lifecycle.
 */
package com.mellatro.academia.ui.home

import android.content.Context

import com.google.firebase.iid.FirebaseInstanceId
import com.mellatro.academia.extension.observeOnMainThread
import com.mellatro.academia.extension.subscribeOnComputation
import com.mellatro.academia.extension.subscribeOnIo
import com.mellatro.academia.extension.toHttpError
import com.mellatro.academia.extension.withProgress
import com.mellatro.academia.model.DownloadVideo
import com.mellatro.academia.model.DownloadVideoSeries
import com.mellatro.academia.model.Favorite
import com.mellatro.academia.model.Summary
import com.mellatro.academia.model.Tuple5
import com.mellatro.academia.model.Tuple6
import com.mellatro.academia.model.VideoSeries
import com.mellatro.academia.model.VideoSeriesStatus
import com.mellatro.academia.params.Constants
import com.mellatro.academia.params.PageRequestParam
import com.mellatro.academia.params.Paginatable
import com.mellatro.academia.params.VideoStatusType
import com.mellatro.academia.usecase.DeviceFacade
import com.mellatro.academia.usecase.DownloadMovieFacade
import com.mellatro.academia.usecase.DownloadMovieSeriesFacade
import com.mellatro.academia.usecase.FavoriteFacade
import com.mellatro.academia.usecase.HomeFacade
import com.mellatro.academia.usecase.PushNotificationFacade
import com.mellatro.academia.usecase.UserFacade
import com.mellatro.academia.usecase.VideosFacade
import com.mellatro.academia.util.json.JsonParser
import com.mellatro.academia.util.observer.RxLifecycleObserver
import com.trello.rxlifecycle3.kotlin.bindToLifecycle

import io.reactivex.Single
import io.reactivex.functions.Function4
import io.reactivex.functions.Function5
import io.reactivex.rxkotlin.subscribeBy

import org.kodein.di.Kodein
import org.kodein.di.generic.instance

import timber.log.Timber

class HomePresenter(val view: HomeContract.View) :
        RxLifecycleObserver(),
        HomeContract.Presenter {

    /**
     * Dependencies come from the view's container, and each `by instance()` field below is
     * resolved lazily on first access.
     */
    override val kodein: Kodein = view.kodein
    private val parser: JsonParser by instance()
    private val homeFacade: HomeFacade by instance()
    private val userFacade: UserFacade by instance()
    private val deviceFacade: DeviceFacade by instance()
    private val downloadMovieSeriesFacade: DownloadMovieSeriesFacade by instance()
    private val downloadMovieFacade: DownloadMovieFacade by instance()
    private val favoriteFacade: FavoriteFacade by instance()
    private val videosFacade: VideosFacade by instance()
    private val pushFacade: PushNotificationFacade by instance()
    private val context: Context by instance()

    init {
        // Registers this presenter with the view's lifecycle, which the bindToLifecycle(this)
        // calls below rely on to end their subscriptions.
        view.bindLifecycle(this)
    }

    override fun sendDeviceTokenIfNeeded() {
        // A true flag means the token still has to be sent. It is cleared only in onComplete after
        // a successful register, so a failed attempt leaves it set and the next call tries again.
        if (!userFacade.getFCMTokenFlag()) return

        val instance = FirebaseInstanceId.getInstance()
        // Once the Firebase instance id arrives, the ad id is read and both are sent to register.
        // toSingleDefault("") turns the Completable into a Single so it fits flatMap, and
        // ignoreElement turns the chain back into a completion. Errors are dropped.
        instance.instanceId.addOnSuccessListener { firebaseResult ->
            deviceFacade.getAdId(context)
                    .flatMap { deviceFacade.register(firebaseResult.token, it).toSingleDefault("") }
                    .ignoreElement()
                    .bindToLifecycle(this)
                    .subscribeBy(
                            onError = {},
                            onComplete = { userFacade.setFCMTokenFlag(false) }
                    )
        }
    }

    override fun deleteDownloadMovieSeries(id: Long) {
        // Video rows for the series are deleted here without lifecycle binding. The bound chain
        // below deletes the series row and then, through deleteDownloadMovies, deletes the videos
        // by series id again before telling the view.
        downloadMovieFacade.deleteByMovieSeriesId(id).subscribe()

        downloadMovieSeriesFacade.deleteByMovieSeriesId(id)
                .bindToLifecycle(this)
                .subscribeBy(
                        onError = {},
                        onComplete = { deleteDownloadMovies(id) }
                )
    }

    /**
     * Only the saved series are filled in, and the favorites, viewings and statuses lists are
     * empty. No scheduler is set on this chain.
     */
    override fun getDownloadedSeries() {
        downloadMovieSeriesFacade.findAll()
                .bindToLifecycle(this)
                .withProgress(view)
                .subscribeBy(
                        onError = { Timber.e(it) },
                        onSuccess = { savedSeries -> view.refreshOwnList(listOf(), listOf(), savedSeries, listOf()) }
                )
    }

    /**
     * zip emits only when all five sources succeed, and any single error goes to onFailed. The
     * fourth source reads the saved series, asks the server for the statuses of their ids and
     * pairs the two lists. Viewings are used twice: for the summary and for the own list.
     */
    override fun fetchAll(uid: Long) {
        Single.zip(
                homeFacade.summary(),
                favoriteFacade.get(uid),
                videosFacade.viewing(PageRequestParam(limit = 10)),
                downloadMovieSeriesFacade.findAll()
                        .flatMap { videosFacade.status(it.map(DownloadVideoSeries::seriesId)).map { video -> Pair(it, video) } },
                downloadMovieFacade.findAll(),
                Function5 { summary: Summary,
                            favorites: Paginatable<Favorite>,
                            viewings: Paginatable<VideoSeries>,
                            downloadSeriesInfo: Pair<List<DownloadVideoSeries>, List<VideoSeriesStatus>>,
                            downloadMovies: List<DownloadVideo> ->
                    Tuple6(summary, favorites, viewings, downloadMovies, downloadSeriesInfo.first, downloadSeriesInfo.second)
                }
        )
                .bindToLifecycle(this)
                .withProgress(view)
                .subscribeOnIo()
                .observeOnMainThread()
                .subscribeBy(
                        onError = { view.onFailed(it.toHttpError(parser)) },
                        onSuccess = { (summary, favorites, viewings, downloadVideos, downloadVideoSeries, movieStatuses) ->
                            view.refreshSummary(summary, viewings.models?.toList() ?: listOf())
                            updateOwnList(
                                    favorites = favorites,
                                    viewings = viewings,
                                    downloadVideos = downloadVideos,
                                    downloadVideoSeries = downloadVideoSeries,
                                    movieStatuses = movieStatuses
                            )
                        }
                )
    }

    /**
     * Same sources as fetchAll without the summary, and without withProgress, so the reload shows
     * no progress.
     */
    override fun fetchOwnList(uid: Long) {
        Single.zip(
                favoriteFacade.get(uid),
                videosFacade.viewing(PageRequestParam(limit = 10)),
                downloadMovieSeriesFacade.findAll()
                        .flatMap { videosFacade.status(it.map(DownloadVideoSeries::seriesId)).map { video -> Pair(it, video) } },
                downloadMovieFacade.findAll(),
                Function4 { favorites: Paginatable<Favorite>,
                            viewings: Paginatable<VideoSeries>,
                            downloadSeriesInfo: Pair<List<DownloadVideoSeries>, List<VideoSeriesStatus>>,
                            downloadMovies: List<DownloadVideo> ->
                    Tuple5(favorites, viewings, downloadMovies, downloadSeriesInfo.first, downloadSeriesInfo.second)
                }
        )
                .bindToLifecycle(this)
                .subscribeOnIo()
                .observeOnMainThread()
                .subscribeBy(
                        onError = { view.onFailed(it.toHttpError(parser)) },
                        onSuccess = { (favorites, viewings, downloadVideos, downloadVideoSeries, movieStatuses) ->
                            updateOwnList(
                                    favorites = favorites,
                                    viewings = viewings,
                                    downloadVideos = downloadVideos,
                                    downloadVideoSeries = downloadVideoSeries,
                                    movieStatuses = movieStatuses
                            )
                        }
                )
    }

    /**
     * Errors are ignored, so a failed lookup leaves the view unchanged.
     */
    override fun fetchMovieSeries(id: Long) {
        videosFacade.series(id)
                .bindToLifecycle(this)
                .subscribeBy(
                        onError = {},
                        onSuccess = { view.myListTransition(it) }
                )
    }

    override fun hideSummaryNotificationIfNeeded() {
        // The summary notification is hidden only when no child notifications remain under it.
        if (!pushFacade.hasChildNotification()) {
            pushFacade.hide(Constants.SUMMARY_NOTIFICATION_ID)
        }
    }

    /**
     * Last step of deleteDownloadMovieSeries. refreshDownloads(id) runs only after this deletion
     * completes, and errors skip the refresh.
     */
    private fun deleteDownloadMovies(id: Long) {
        downloadMovieFacade.deleteByMovieSeriesId(id)
                .bindToLifecycle(this)
                .subscribeBy(
                        onError = {},
                        onComplete = { view.refreshDownloads(id) }
                )
    }

    private fun updateOwnList(
            favorites: Paginatable<Favorite>,
            viewings: Paginatable<VideoSeries>,
            downloadVideos: List<DownloadVideo>,
            downloadVideoSeries: List<DownloadVideoSeries>,
            movieStatuses: List<VideoSeriesStatus>
    ) {
        // The view receives the series list rebuilt by updateTTL, not the one read from storage,
        // so saved series without a matching status are left out. For example, saved series 1 and
        // 2 with a status only for 1 show just series 1. updateTTL runs on the computation
        // scheduler.
        updateTTL(
                videoList = downloadVideos,
                series = downloadVideoSeries,
                statusList = movieStatuses
        )
                .bindToLifecycle(this)
                .subscribeOnComputation()
                .observeOnMainThread()
                .subscribeBy(
                        onError = {},
                        onSuccess = {
                            view.refreshOwnList(
                                    favorites.models?.toList() ?: listOf(),
                                    viewings.models?.toList() ?: listOf(),
                                    it,
                                    movieStatuses
                            )
                        }
                )
    }

    // Refreshes or disables saved series and their videos according to the latest series statuses.
    private fun updateTTL(
            videoList: List<DownloadVideo>,
            series: List<DownloadVideoSeries>,
            statusList: List<VideoSeriesStatus>
    ): Single<List<DownloadVideoSeries>> =
            Single.create { emitter ->
                val list = mutableListOf<DownloadVideoSeries>()
                // The loop goes over statuses, not saved series, so the output follows statusList
                // order. firstOrNull takes the first saved series with that id, and a status
                // repeated for one id would add that series twice.
                statusList.forEach { status ->
                    series.firstOrNull { it.seriesId == status.id }?.let { series ->
                        list.add(updateSavedMovieSeriesTTL(series, status))
                        // Saved videos whose seriesId matches get the same refresh or disable
                        // decision as their series.
                        updateSavedMoviesTTL(videoList.filter { it.seriesId == status.id }, status)
                    }
                }
                // Emits once every status has been handled. The database writes started above are
                // not awaited.
                emitter.onSuccess(list)
            }

    private fun updateSavedMovieSeriesTTL(
            series: DownloadVideoSeries,
            status: VideoSeriesStatus
    ): DownloadVideoSeries {
        // Only PUBLISHED refreshes the TTL. Any other status disables the saved series.
        val updatedSeries = when (status.status) {
            VideoStatusType.PUBLISHED -> series.updateTTL()
            else -> series.disable()
        }
        // The write is started and not awaited. The returned object is the in-memory update,
        // whatever the write's outcome.
        downloadMovieSeriesFacade.update(updatedSeries).bindToLifecycle(this).subscribe()
        return updatedSeries
    }

    private fun updateSavedMoviesTTL(
            videoList: List<DownloadVideo>,
            status: VideoSeriesStatus
    ) {
        // Each video is written in its own update, and an empty list writes nothing.
        videoList.forEach { video ->
            val updatedVideo = when (status.status) {
                VideoStatusType.PUBLISHED -> video.updateTTL()
                else -> video.disable()
            }
            downloadMovieFacade.update(updatedVideo).bindToLifecycle(this).subscribe()
        }
    }
}
