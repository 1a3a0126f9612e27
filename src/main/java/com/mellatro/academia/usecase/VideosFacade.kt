/*
 * Declares video series operations: several paged feeds, series details and status, playback
 * progress, per-video comments with reactions, per-video notes, and autoplay settings. Queries
 * return an RxJava Single and writes return a Completable. Comments and notes are addressed by a
 * series id plus a video id, and edits and deletes add the comment or note id.
 */
package com.mellatro.academia.usecase

import com.mellatro.academia.model.Comment
import com.mellatro.academia.model.VideoNote
import com.mellatro.academia.model.VideoSeries
import com.mellatro.academia.model.VideoSeriesFeaturedCategory
import com.mellatro.academia.model.VideoSeriesSetting
import com.mellatro.academia.model.VideoSeriesStatus
import com.mellatro.academia.params.CommentSortType
import com.mellatro.academia.params.PageRequestParam
import com.mellatro.academia.params.Paginatable
import io.reactivex.Completable
import io.reactivex.Single

interface VideosFacade {

    /**
     * Each feed method takes an optional PageRequestParam that defaults to a fresh instance and
     * yields Paginatable pages.
     */
    fun events(
        param: PageRequestParam = PageRequestParam()
    ): Single<Paginatable<VideoSeries>>

    fun trending(
        param: PageRequestParam = PageRequestParam()
    ): Single<Paginatable<VideoSeries>>

    fun moocs(
        param: PageRequestParam = PageRequestParam()
    ): Single<Paginatable<VideoSeries>>

    fun related(
        id: Long,
        param: PageRequestParam = PageRequestParam()
    ): Single<Paginatable<VideoSeries>>

    /**
     * Sends several series ids in one call and yields a list of statuses; the signature does not
     * tie the result's order or length to the input.
     */
    fun status(ids: List<Long>): Single<List<VideoSeriesStatus>>

    fun series(id: Long): Single<VideoSeries>

    /**
     * Reports a current value against a total for one video in a series; both are plain Long
     * values, and the signature gives no unit.
     */
    fun progress(
        seriesId: Long,
        videoId: Long,
        current: Long,
        total: Long
    ): Completable

    /**
     * Defaults to RECOMMENDED sort and default page params, so getComments(1, 2) requests
     * recommended comments for video 2 of series 1.
     */
    fun getComments(
        seriesId: Long,
        videoId: Long,
        sortType: CommentSortType = CommentSortType.RECOMMENDED,
        param: PageRequestParam = PageRequestParam()
    ): Single<Paginatable<Comment>>

    fun postComment(seriesId: Long, videoId: Long, message: String): Completable

    fun updateComment(
        seriesId: Long,
        videoId: Long,
        commentId: Long,
        message: String
    ): Completable

    fun deleteComment(seriesId: Long, videoId: Long, commentId: Long): Completable

    /**
     * Posting and deleting a reaction take the same four keys, so one reaction is named by series,
     * video, comment and symbol.
     */
    fun postCommentReaction(
        seriesId: Long,
        videoId: Long,
        commentId: Long,
        symbol: String
    ): Completable

    fun deleteCommentReaction(
        seriesId: Long,
        videoId: Long,
        commentId: Long,
        symbol: String
    ): Completable

    fun viewing(
        param: PageRequestParam = PageRequestParam()
    ): Single<Paginatable<VideoSeries>>

    fun histories(
        param: PageRequestParam = PageRequestParam()
    ): Single<Paginatable<VideoSeries>>

    fun featured(id: Long): Single<VideoSeriesFeaturedCategory>

    fun personalized(
        param: PageRequestParam = PageRequestParam()
    ): Single<Paginatable<VideoSeries>>

    /**
     * Only autoPlay can be written, while getSettings returns a whole VideoSeriesSetting.
     */
    fun postSettings(autoPlay: Boolean): Completable

    fun getSettings(): Single<VideoSeriesSetting>

    fun postNote(seriesId: Long, videoId: Long, body: String): Completable

    fun updateNote(seriesId: Long, videoId: Long, noteId: Long, body: String): Completable

    fun deleteNote(seriesId: Long, videoId: Long, noteId: Long): Completable

    /**
     * Returns a plain List rather than Paginatable, so a video's notes come back without paging.
     */
    fun getNotes(seriesId: Long, videoId: Long): Single<List<VideoNote>>
}
