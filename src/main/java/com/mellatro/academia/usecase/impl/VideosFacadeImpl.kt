/*
 * Adapts the video and authenticated-user HTTP clients to the facade interface. Each call runs the
 * client request off the main thread, maps response DTOs into model objects and delivers the
 * result on the main thread. Paged lists are wrapped in a Paginatable built from the response body
 * and its headers. A null body is passed through as a null list. The only state is a one-entry
 * record of the last reported playback position, guarded by a lock, which lets progress skip a
 * report when the same position repeats for the same video.
 */
package com.mellatro.academia.usecase.impl

import com.mellatro.academia.extension.getMovieProgress
import com.mellatro.academia.extension.observeOnMainThread
import com.mellatro.academia.extension.responseBody
import com.mellatro.academia.extension.responseHeaders
import com.mellatro.academia.extension.subscribeOnIo
import com.mellatro.academia.extension.subscribeOnNewThread
import com.mellatro.academia.io.http.comm.AuthenticatedUserComm
import com.mellatro.academia.io.http.comm.VideosComm
import com.mellatro.academia.io.http.dto.CommentRequestDto
import com.mellatro.academia.io.http.dto.ReactionRequestDto
import com.mellatro.academia.io.http.dto.VideoNoteRequestDto
import com.mellatro.academia.io.http.dto.VideoProgressRequestDto
import com.mellatro.academia.io.http.dto.VideoSeriesSettingRequestDto
import com.mellatro.academia.model.Comment
import com.mellatro.academia.model.VideoNote
import com.mellatro.academia.model.VideoSeries
import com.mellatro.academia.model.VideoSeriesFeaturedCategory
import com.mellatro.academia.model.VideoSeriesSetting
import com.mellatro.academia.model.VideoSeriesStatus
import com.mellatro.academia.params.CommentSortType
import com.mellatro.academia.params.PageRequestParam
import com.mellatro.academia.params.Paginatable
import com.mellatro.academia.usecase.VideosFacade
import io.reactivex.Completable
import io.reactivex.Single
import java.util.concurrent.locks.ReentrantLock

/**
 * Series, comments, notes and status go through videosComm, while the autoplay setting goes
 * through authenticatedUserComm.
 */
class VideosFacadeImpl(
    private val videosComm: VideosComm,
    private val authenticatedUserComm: AuthenticatedUserComm
) : VideosFacade {
    override fun series(id: Long): Single<VideoSeries> {
        return videosComm.series(id).map { VideoSeries.from(it) }
            .subscribeOnIo()
            .observeOnMainThread()
    }

    override fun related(id: Long, param: PageRequestParam): Single<Paginatable<VideoSeries>> {
        // Each body item becomes a VideoSeries. When responseBody() yields null, the Paginatable
        // gets a null list, and paging data is taken from responseHeaders() either way.
        return videosComm.related(id, param)
            .map { res -> Paginatable(res.responseBody()?.map { VideoSeries.from(it) }, res.responseHeaders()) }
            .subscribeOnIo()
            .observeOnMainThread()
    }

    /**
     * Same paged mapping as related, for the viewing list.
     */
    override fun viewing(param: PageRequestParam): Single<Paginatable<VideoSeries>> {
        return videosComm.viewing(param)
                .map { res -> Paginatable(res.responseBody()?.map { VideoSeries.from(it) }, res.responseHeaders()) }
                .subscribeOnIo()
                .observeOnMainThread()
    }

    override fun histories(param: PageRequestParam): Single<Paginatable<VideoSeries>> {
        return videosComm.histories(param)
            .map { res -> Paginatable(res.responseBody()?.map { VideoSeries.from(it) }, res.responseHeaders()) }
            .subscribeOnIo()
            .observeOnMainThread()
    }

    override fun moocs(param: PageRequestParam): Single<Paginatable<VideoSeries>> {
        return videosComm.moocs(param)
            .map { res -> Paginatable(res.responseBody()?.map { VideoSeries.from(it) }, res.responseHeaders()) }
            .subscribeOnIo()
            .observeOnMainThread()
    }

    override fun events(param: PageRequestParam): Single<Paginatable<VideoSeries>> {
        return videosComm.events(param)
            .map { res -> Paginatable(res.responseBody()?.map { VideoSeries.from(it) }, res.responseHeaders()) }
            .subscribeOnIo()
            .observeOnMainThread()
    }

    /**
     * Makes the check-then-update in progress atomic when several threads report at once.
     */
    private val progressLock = ReentrantLock()
    /**
     * Maps a videoId to the last reported current position, and holds at most one entry because
     * progress clears it when a different video arrives.
     */
    private val progress = mutableMapOf<Long, Long>()

    /**
     * Example: calls with (video 5, 30), (5, 30), (5, 31) and (7, 31) send, skip, send and send,
     * and the last call drops the entry for 5. Only the raw current value is compared, so a
     * changed total with the same current is not resent.
     */
    override fun progress(seriesId: Long, videoId: Long, current: Long, total: Long): Completable {
        progressLock.lock()
        try {
            // 値が異なっていたら更新する
            // 保持するのは最新の1件だけ
            if (progress.isNotEmpty()) {
                // If the stored entry belongs to another video, it is removed so that only the
                // newest video's position is kept.
                if (progress.keys.firstOrNull { it == videoId } == null) {
                    progress.clear()
                }
            }
            val last = progress[videoId]
            return if (last == null || last != current) {
                // The position is recorded when the Completable is built, not when the request
                // finishes. A request that fails or is never subscribed still suppresses a repeat
                // of the same position.
                progress[videoId] = current
                // The lock covers only building this Completable. The request itself runs later,
                // when the caller subscribes. The value sent is getMovieProgress(current, total),
                // not current itself.
                videosComm.progress(seriesId, videoId, VideoProgressRequestDto(getMovieProgress(current, total)))
                    .subscribeOnIo()
                    .observeOnMainThread()
            } else {
                // An unchanged position completes at once with no network call.
                Completable.complete()
            }
        } finally {
            progressLock.unlock()
        }
    }

    /**
     * The sort order and page parameters go straight to the client, and the body is mapped to
     * Comment the same way series lists are mapped.
     */
    override fun getComments(seriesId: Long, videoId: Long, sortType: CommentSortType, param: PageRequestParam): Single<Paginatable<Comment>> {
        return videosComm.getComments(seriesId, videoId, sortType, param)
            .map { res -> Paginatable(res.responseBody()?.map { Comment.from(it) }, res.responseHeaders()) }
            .subscribeOnIo()
            .observeOnMainThread()
    }

    /**
     * Adding a reaction sends the symbol inside a request DTO, whereas deleting one passes the
     * symbol as a plain argument.
     */
    override fun postCommentReaction(seriesId: Long, videoId: Long, commentId: Long, symbol: String): Completable {
        return videosComm.postCommentReaction(seriesId, videoId, commentId, ReactionRequestDto(symbol))
            .subscribeOnIo()
            .observeOnMainThread()
    }

    override fun deleteCommentReaction(seriesId: Long, videoId: Long, commentId: Long, symbol: String): Completable {
        return videosComm.deleteCommentReaction(seriesId, videoId, commentId, symbol)
            .subscribeOnIo()
            .observeOnMainThread()
    }

    override fun postComment(seriesId: Long, videoId: Long, message: String): Completable {
        return videosComm.postComment(seriesId, videoId, CommentRequestDto(message))
            .subscribeOnIo()
            .observeOnMainThread()
    }

    override fun updateComment(seriesId: Long, videoId: Long, commentId: Long, message: String): Completable {
        return videosComm.updateComment(seriesId, videoId, commentId, CommentRequestDto(message))
            .subscribeOnIo()
            .observeOnMainThread()
    }

    override fun deleteComment(seriesId: Long, videoId: Long, commentId: Long): Completable {
        return videosComm.deleteComment(seriesId, videoId, commentId)
            .subscribeOnIo()
            .observeOnMainThread()
    }

    override fun getSettings(): Single<VideoSeriesSetting> {
        // Settings are read through the authenticated-user client rather than the video client.
        return authenticatedUserComm.getSettings().map { VideoSeriesSetting.from(it) }
            .subscribeOnIo()
            .observeOnMainThread()
    }

    /**
     * Only the autoplay flag is sent.
     */
    override fun postSettings(autoPlay: Boolean): Completable {
        return authenticatedUserComm.postSettings(VideoSeriesSettingRequestDto(autoPlay))
            .subscribeOnIo()
            .observeOnMainThread()
    }

    /**
     * Unlike the other calls, this one uses subscribeOnNewThread instead of subscribeOnIo. The ids
     * are passed as one list and answered with one status per returned item.
     */
    override fun status(ids: List<Long>): Single<List<VideoSeriesStatus>> {
        return videosComm.status(ids)
                .map { list -> list.map { VideoSeriesStatus.from(it) } }
                .subscribeOnNewThread()
                .observeOnMainThread()
    }


    /**
     * The map to VideoNote comes after observeOnMainThread here, so the list conversion runs on
     * the main thread rather than on the IO thread.
     */
    override fun getNotes(seriesId: Long, videoId: Long): Single<List<VideoNote>> {
        return videosComm.getNotes(seriesId, videoId)
                .subscribeOnIo()
                .observeOnMainThread()
                .map { list -> list.map { VideoNote.from(it) } }
    }

    override fun postNote(seriesId: Long, videoId: Long, body: String): Completable {
        return videosComm.postNote(seriesId, videoId, VideoNoteRequestDto(body))
                .subscribeOnIo()
                .observeOnMainThread()
    }

    /**
     * Update and delete address a note by noteId under its series and video, while postNote needs
     * only the body.
     */
    override fun updateNote(seriesId: Long, videoId: Long, noteId: Long, body: String): Completable {
        return videosComm.updateNote(seriesId, videoId, noteId, VideoNoteRequestDto(body))
                .subscribeOnIo()
                .observeOnMainThread()
    }

    override fun deleteNote(seriesId: Long, videoId: Long, noteId: Long): Completable {
        return videosComm.deleteNote(seriesId, videoId, noteId)
                .subscribeOnIo()
                .observeOnMainThread()
    }

    /**
     * Returns a single featured category for the id, not a paged list.
     */
    override fun featured(id: Long): Single<VideoSeriesFeaturedCategory> {
        return videosComm.featured(id).map { VideoSeriesFeaturedCategory.from(it) }
            .subscribeOnIo()
            .observeOnMainThread()
    }

    /**
     * Same paged mapping as related, for the trending list.
     */
    override fun trending(param: PageRequestParam): Single<Paginatable<VideoSeries>> {
        return videosComm.trending(param)
            .map { res -> Paginatable(res.responseBody()?.map { VideoSeries.from(it) }, res.responseHeaders()) }
            .subscribeOnIo()
            .observeOnMainThread()
    }

    /**
     * Same paged mapping as related, for the personalized list.
     */
    override fun personalized(param: PageRequestParam): Single<Paginatable<VideoSeries>> {
        return videosComm.personalized(param)
            .map { res -> Paginatable(res.responseBody()?.map { VideoSeries.from(it) }, res.responseHeaders()) }
            .subscribeOnIo()
            .observeOnMainThread()
    }
}
