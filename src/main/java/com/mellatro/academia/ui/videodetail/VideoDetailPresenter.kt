/*
 * Presenter for a video detail screen that turns view requests into Rx calls on facades for
 * settings, comments, reactions, muting, favorites, downloaded movies and watch progress, and
 * forwards playback events to a tracker. Most requests are bound to the presenter's lifecycle, and
 * their errors reach the view through onFailed after conversion with the JSON parser. The comment
 * sort type is shared state: loadComment and getInitialData store it, and posting, editing or
 * deleting a comment reloads the list with it. A 500 ms timer runs between onResume and onPause
 * and asks the view to refresh its seek position. Watch progress goes to the server when online,
 * and is written into the downloaded-movie row when local media is playing.
 */
package com.mellatro.academia.ui.videodetail

import androidx.room.EmptyResultSetException
import com.mellatro.academia.extension.getMovieProgress
import com.mellatro.academia.extension.observeOnMainThread
import com.mellatro.academia.extension.subscribeOnNewThread
import com.mellatro.academia.extension.toHttpError
import com.mellatro.academia.extension.withProgress
import com.mellatro.academia.model.Comment
import com.mellatro.academia.model.DownloadVideo
import com.mellatro.academia.model.Reaction
import com.mellatro.academia.model.VideoSeries
import com.mellatro.academia.params.CommentSortType
import com.mellatro.academia.params.PageRequestParam
import com.mellatro.academia.params.Paginatable
import com.mellatro.academia.usecase.DownloadMovieFacade
import com.mellatro.academia.usecase.FavoriteFacade
import com.mellatro.academia.usecase.TrackerFacade
import com.mellatro.academia.usecase.UserFacade
import com.mellatro.academia.usecase.VideosFacade
import com.mellatro.academia.util.json.JsonParser
import com.mellatro.academia.util.observer.RxLifecycleObserver
import com.mellatro.academia.util.observer.bus.RxBus
import com.mellatro.academia.util.observer.event.UpdateViewingMovieEvent
import com.mellatro.academia.util.tracking.log.Browse
import com.mellatro.academia.util.tracking.log.ControlVideo
import com.mellatro.academia.util.tracking.log.param.ButtonLabel
import com.mellatro.academia.util.tracking.log.param.Display
import com.mellatro.academia.util.user.AcademiaUserManager
import com.trello.rxlifecycle3.kotlin.bindToLifecycle

import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import io.reactivex.rxkotlin.subscribeBy

import org.kodein.di.Kodein
import org.kodein.di.generic.instance

import java.util.concurrent.TimeUnit

/**
 * The view supplies both the Kodein container and the lifecycle, so the presenter can only be
 * built once the view can provide them.
 */
class VideoDetailPresenter(private val view: VideoDetailContract.View) : RxLifecycleObserver(),
    VideoDetailContract.Presenter {
    /**
     * These delegated properties are resolved from the kodein property below, which comes from the
     * view.
     */
    private val videosFacade: VideosFacade by instance()
    private val downloadMovieFacade: DownloadMovieFacade by instance()
    private val favoriteFacade: FavoriteFacade by instance()
    private val userFacade: UserFacade by instance()
    private val trackerFacade: TrackerFacade by instance()
    private val bus: RxBus by instance()
    private val manager: AcademiaUserManager by instance()
    /**
     * Holds the running seek-timer subscription so stopSeekTimer can dispose it; it is null while
     * no timer runs.
     */
    private var updateSeekTimer: Disposable? = null
    /**
     * Starts as NEWER and is overwritten by each comment load, so reloads after comment edits keep
     * the order the user last chose.
     */
    private var currentSortType = CommentSortType.NEWER

    private val parser: JsonParser by instance()
    override val kodein: Kodein = view.kodein

    /**
     * Registering as the view's lifecycle observer is what the bindToLifecycle calls below depend
     * on, and it also drives onResume and onPause.
     */
    init {
        view.bindLifecycle(this)
    }

    /**
     * The seek timer only runs while the screen is resumed; onPause below disposes it.
     */
    override fun onResume() {
        super.onResume()
        startSeekTimer()
    }

    override fun onPause() {
        super.onPause()
        stopSeekTimer()
    }

    /**
     * The loaded settings are passed to the view as the auto-play setting.
     */
    override fun getSettings() {
        videosFacade.getSettings().bindToLifecycle(this)
            .subscribeBy(
                onError = {
                    view.onFailed(it.toHttpError(parser))
                },
                onSuccess = {
                    view.onGetAutoPlaySetting(it)
                }
            )
    }

    /**
     * Loads one page of comments for the given paging parameters and appends it to the view with
     * addComment, with progress display tied to the same parameters.
     */
    override fun loadComment(
        seriesId: Long,
        videoId: Long,
        param: PageRequestParam,
        sortType: CommentSortType
    ) {
        // Stored before the request so that a later post, edit or delete reloads with this order,
        // even if this load fails.
        currentSortType = sortType
        videosFacade.getComments(seriesId, videoId, sortType, param)
            .bindToLifecycle(this)
            .withProgress(view, param)
            .subscribeBy(
                onError = { view.onFailed(it.toHttpError(parser)) },
                onSuccess = { view.addComment(it) }
            )
    }

    /**
     * Loads up to 200 related series and the first comment page together; the view gets both as
     * one pair through initList only when both succeed.
     */
    override fun getInitialData(
        seriesId: Long,
        videoId: Long,
        sortType: CommentSortType
    ) {
        currentSortType = sortType
        val commentsPageRequestParam = PageRequestParam()
        // zip waits for both results, and if either request fails the view gets a single onFailed
        // and no list.
        Single.zip(
            videosFacade.related(
                seriesId,
                PageRequestParam(limit = 200)
            ),
            videosFacade.getComments(
                seriesId,
                videoId,
                sortType,
                commentsPageRequestParam
            ),
            BiFunction<Paginatable<VideoSeries>, Paginatable<Comment>, Pair<Paginatable<VideoSeries>, Paginatable<Comment>>> { related, comments ->
                Pair(related, comments)
            }
        ).bindToLifecycle(this)
            .subscribeBy(
                onError = { view.onFailed(it.toHttpError(parser)) },
                onSuccess = { view.initList(it) }
            )
    }

    /**
     * A null symbol does nothing; otherwise the reaction is posted and the view marks it as set
     * only after the server completes.
     */
    override fun postCommentReaction(
        seriesId: Long,
        videoId: Long,
        commentId: Long,
        symbol: String?
    ) {
        symbol?.let {
            videosFacade.postCommentReaction(seriesId, videoId, commentId, it)
                .bindToLifecycle(this)
                .subscribeBy(
                    onError = {
                        view.onFailed(it.toHttpError(parser))
                    },
                    onComplete = {
                        view.setCommentReaction(commentId, it, true)
                    }
                )
        }
    }

    /**
     * Mirrors postCommentReaction: a reaction with a null symbol is ignored, and the view clears
     * it only after the delete completes.
     */
    override fun deleteCommentReaction(
        seriesId: Long,
        videoId: Long,
        commentId: Long,
        reaction: Reaction
    ) {
        reaction.symbol?.let {
            videosFacade.deleteCommentReaction(seriesId, videoId, commentId, it)
                .bindToLifecycle(this)
                .subscribeBy(
                    onError = {
                        view.onFailed(it.toHttpError(parser))
                    },
                    onComplete = {
                        view.setCommentReaction(commentId, it, false)
                    }
                )
        }
    }

    override fun processingPostButtonTouch(
        seriesId: Long,
        videoId: Long,
        commentId: Long,
        comment: String
    ) {
        // A positive commentId means an existing comment is being edited; 0 or a negative id posts
        // a new one. For example, commentId 0 with text "hi" calls postComment.
        if (commentId > 0L) {
            updateComment(seriesId, videoId, commentId, comment)
        } else {
            postComment(seriesId, videoId, comment)
        }
    }

    /**
     * No request is made when the logged-in user has no id. After a successful mute the view
     * refreshes, so content from the muted user can be reloaded.
     */
    override fun mute(targetId: Long) {
        manager.authUser.id?.let { loginUserId ->
            userFacade.postMute(loginUserId, targetId).bindToLifecycle(this)
                .subscribeBy(
                    onError = {
                        view.onFailed(it.toHttpError(parser))
                    },
                    onComplete = {
                        view.doRefresh()
                    }
                )
        }
    }

    /**
     * Registers the series as a favorite for the current user's uid, and flips the view's favorite
     * state only after completion.
     */
    override fun addFavorite(series: VideoSeries) {
        favoriteFacade.register(manager.self.uid, series).bindToLifecycle(this)
            .subscribeBy(
                onError = {
                    view.onFailed(it.toHttpError(parser))
                },
                onComplete = {
                    view.updateFavorite(true)
                }
            )
    }

    /**
     * Removal goes through favoriteFacade.update with a true flag rather than a separate delete
     * call; the view shows the series as not favorite once it completes.
     */
    override fun deleteFavorite(series: VideoSeries) {
        favoriteFacade.update(manager.self.uid, series, true).bindToLifecycle(this)
            .subscribeBy(
                onError = {
                    view.onFailed(it.toHttpError(parser))
                },
                onComplete = {
                    view.updateFavorite(false)
                }
            )
    }

    /**
     * On success the whole list is reloaded from the first page with the remembered sort type
     * instead of patching the edited comment in place.
     */
    override fun updateComment(
        seriesId: Long,
        videoId: Long,
        commentId: Long,
        comment: String
    ) {
        videosFacade.updateComment(seriesId, videoId, commentId, comment)
            .bindToLifecycle(this)
            .subscribeBy(
                onError = {
                    view.onFailed(it.toHttpError(parser))
                },
                onComplete = {
                    getInitialData(seriesId, videoId, currentSortType)
                }
            )
    }

    /**
     * As with updates, a successful delete reloads related videos and the first comment page.
     */
    override fun deleteComment(
        seriesId: Long,
        videoId: Long,
        commentId: Long
    ) {
        videosFacade.deleteComment(seriesId, videoId, commentId).bindToLifecycle(this)
            .subscribeBy(
                onError = {
                    view.onFailed(it.toHttpError(parser))
                },
                onComplete = {
                    getInitialData(seriesId, videoId, currentSortType)
                }
            )
    }

    override fun share() {
        TODO("not implemented")
    }

    /**
     * Progress is skipped unless both current and total are positive. Online, server errors are
     * swallowed and nothing is saved locally or broadcast; offline, only the local row is updated.
     */
    override fun sendProgressIfNeeded(
        seriesId: Long,
        videoId: Long,
        current: Long,
        total: Long,
        isOnline: Boolean,
        isUsingLocalResource: Boolean
    ) {
        // For example, current 0 at the very start of playback sends nothing.
        if (current <= 0L || total <= 0L) return
        if (isOnline) {
            videosFacade.progress(seriesId, videoId, current, total)
                .subscribeBy(
                    onError = {},
                    onComplete = {
                        if (isUsingLocalResource) {
                            // isOnline is true here, so saveProgressLocal does not broadcast; the
                            // bus.send just below covers this path, so one event goes out.
                            saveProgressLocal(isOnline, videoId, current, total)
                        }
                        bus.send(UpdateViewingMovieEvent(videoId))
                    }
                )
        } else if (isUsingLocalResource) {
            // Offline, saveProgressLocal itself sends UpdateViewingMovieEvent once the local row
            // is updated.
            saveProgressLocal(isOnline, videoId, current, total)
        }
    }

    override fun startSeekTimer() {
        // Ticks every PERIOD ms on a new thread and delivers on the main thread;
        // onBackpressureDrop discards ticks while the main thread is busy rather than queuing
        // them.
        updateSeekTimer = Flowable.interval(PERIOD, TimeUnit.MILLISECONDS)
            .onBackpressureDrop()
            .bindToLifecycle(this)
            .subscribeOnNewThread()
            .observeOnMainThread()
            .subscribe {
                view.updateSeek()
            }
    }

    override fun stopSeekTimer() {
        // Clearing the field makes repeated calls harmless, since a null subscription is skipped.
        updateSeekTimer?.dispose()
        updateSeekTimer = null
    }

    override fun sendTrackingBrowse(id: Long) {
        trackerFacade.send(Browse(Display.ON_DEMAND, id = id))
    }

    override fun sendTrackingSeek(
        id: Long,
        duration: Long,
        position: Long
    ) {
        // The tracking events for seek, stop, pause, play and close all carry the position and its
        // percentage of the duration from progressRatio.
        trackerFacade.send(
            ControlVideo(
                ButtonLabel.ON_DEMAND_MOVIE_SEEK,
                id,
                progressRatio(duration, position),
                position = position
            )
        )
    }

    /**
     * Playback-rate events carry the speed and no progress ratio.
     */
    override fun sendTrackingPlaybackRate(id: Long, speed: Float) {
        trackerFacade.send(
            ControlVideo(
                ButtonLabel.ON_DEMAND_MOVIE_PLAYBACK_RATE,
                id,
                speed = speed
            )
        )
    }

    override fun sendTrackingStop(
        id: Long,
        duration: Long,
        position: Long
    ) {
        trackerFacade.send(
            ControlVideo(
                ButtonLabel.ON_DEMAND_MOVIE_STOP,
                id,
                progressRatio(duration, position),
                position = position
            )
        )
    }

    override fun sendTrackingPause(
        id: Long,
        duration: Long,
        position: Long
    ) {
        trackerFacade.send(
            ControlVideo(
                ButtonLabel.ON_DEMAND_MOVIE_PAUSE,
                id,
                progressRatio(duration, position),
                position = position
            )
        )
    }

    override fun sendTrackingPlay(
        id: Long,
        duration: Long,
        position: Long
    ) {
        trackerFacade.send(
            ControlVideo(
                ButtonLabel.ON_DEMAND_MOVIE_PLAY,
                id,
                progressRatio(duration, position),
                position = position
            )
        )
    }

    override fun sendTrackingClose(
        id: Long,
        duration: Long,
        position: Long
    ) {
        trackerFacade.send(
            ControlVideo(
                ButtonLabel.ON_DEMAND_MOVIE_CLOSE,
                id,
                progressRatio(duration, position),
                position = position
            )
        )
    }

    /**
     * Windowed and full-screen events carry only the label and the video id.
     */
    override fun sendTrackingWindowed(id: Long) {
        trackerFacade.send(ControlVideo(ButtonLabel.ON_DEMAND_MOVIE_WINDOWED, id))
    }

    override fun sendTrackingFullScreen(id: Long) {
        trackerFacade.send(ControlVideo(ButtonLabel.ON_DEMAND_MOVIE_FULLSCREEN, id))
    }

    private fun postComment(seriesId: Long, videoId: Long, comment: String) {
        // Errors are reported to the view. The list is reloaded only when the post succeeds.
        videosFacade.postComment(seriesId, videoId, comment).bindToLifecycle(this)
            .subscribeBy(
                onError = {
                    view.onFailed(it.toHttpError(parser))
                },
                onComplete = { getInitialData(seriesId, videoId, currentSortType) }
            )
    }

    /**
     * Returns the downloaded movies stored for the series to the view.
     */
    override fun getDownloadMovies(videoSeriesId: Long) {
        downloadMovieFacade.findByMovieSeriesId(videoSeriesId).bindToLifecycle(this)
            .subscribeBy(
                onError = { view.onFailed(it.toHttpError(parser)) },
                onSuccess = { view.onGetDownloadMovies(it) }
            )
    }

    /**
     * Errors here are ignored, so a movie with no downloaded row simply produces no callback.
     */
    override fun getDownloadMovie(videoId: Long) {
        downloadMovieFacade.findByMovieId(videoId).bindToLifecycle(this)
            .subscribeBy(
                onError = {},
                onSuccess = { view.onGetDownloadMovie(it) }
            )
    }


    /**
     * Returns a whole-number percentage computed from whole seconds. For example, duration 125400
     * ms and position 62900 ms give 62 * 100 / 125 = 49.
     */
    private fun progressRatio(
        duration: Long,
        position: Long
    ): Long {
        // A duration under 1000 ms truncates to 0 seconds, so 0 is returned instead of dividing by
        // zero.
        if (duration / 1000 == 0L) return 0L
        return (position / 1000 * 100) / (duration / 1000)
    }

    /**
     * Reads the stored download row, writes a copy whose only change is the progress from
     * getMovieProgress, and keeps the original updatedAt and createdAt. When no row exists the
     * lookup fails, and the error handler does nothing for any error.
     */
    private fun saveProgressLocal(
        isOnline: Boolean,
        id: Long,
        current: Long,
        total: Long
    ) {
        downloadMovieFacade.findByMovieId(id)
            .flatMap {
                // toSingleDefault passes the original row on after the update completes, so
                // onSuccess runs only when the write succeeded.
                downloadMovieFacade.update(
                    DownloadVideo(
                        it.id, it.seriesId, it.movieId, it.uniqueId, it.episodeNumber,
                        it.movieQuality, getMovieProgress(current, total), it.duration,
                        it.movieUrl, it.movieSize, it.thumbnail, it.title, it.subTitle, it.professors,
                        it.description, it.state, it.scope, it.ttl, updatedAt = it.updatedAt, createdAt = it.createdAt
                    )
                ).toSingleDefault(it)
            }
            .subscribeBy(
                onError = {
                    if (it is EmptyResultSetException) {
                        // no downloaded row exists for this movie
                    }
                },
                onSuccess = {
                    if (isOnline.not()) {
                        // Only the offline path broadcasts here; when online, sendProgressIfNeeded
                        // sends the event itself after this call.
                        bus.send(UpdateViewingMovieEvent(id))
                    }
                }
            )
    }

    companion object {
        /**
         * Interval of the seek timer in milliseconds.
         */
        private const val PERIOD = 500L
        const val COMMENT_MAX_LENGTH = 300
    }
}
