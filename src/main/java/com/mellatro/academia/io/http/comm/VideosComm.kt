/*
 * Declares the video series calls: status lookup, many paged series lists, and per-video progress,
 * notes, comments and reactions. The paged lists are wrapped in a Retrofit Result, so HTTP
 * failures reach the caller as values. Per-video calls always address a video by seriesId together
 * with videoId. Notes, comments and reactions add their own id after those two.
 */
package com.mellatro.academia.io.http.comm

import com.mellatro.academia.io.http.dto.CommentDto
import com.mellatro.academia.io.http.dto.CommentRequestDto
import com.mellatro.academia.io.http.dto.ReactionRequestDto
import com.mellatro.academia.io.http.dto.VideoNoteDto
import com.mellatro.academia.io.http.dto.VideoNoteRequestDto
import com.mellatro.academia.io.http.dto.VideoProgressRequestDto
import com.mellatro.academia.io.http.dto.VideoSeriesDto
import com.mellatro.academia.io.http.dto.VideoSeriesFeaturedCategoryDto
import com.mellatro.academia.io.http.dto.VideoSeriesStatusDto
import com.mellatro.academia.params.CommentSortType
import com.mellatro.academia.params.PageRequestParam

import io.reactivex.Completable
import io.reactivex.Single

import retrofit2.adapter.rxjava2.Result

interface VideosComm {
    /**
     * Fetches statuses for several series in a single call, from a list of ids.
     */
    fun status(ids: List<Long>): Single<List<VideoSeriesStatusDto>>

    fun moocs(param: PageRequestParam): Single<Result<List<VideoSeriesDto>>>

    fun series(id: Long): Single<VideoSeriesDto>

    fun personalized(param: PageRequestParam): Single<Result<List<VideoSeriesDto>>>

    /**
     * Returns one featured category by id, while featuredCategories pages through series.
     */
    fun featured(id: Long): Single<VideoSeriesFeaturedCategoryDto>

    fun featuredCategories(param: PageRequestParam): Single<Result<List<VideoSeriesDto>>>

    fun viewing(param: PageRequestParam): Single<Result<List<VideoSeriesDto>>>

    fun histories(param: PageRequestParam): Single<Result<List<VideoSeriesDto>>>

    fun related(id: Long, param: PageRequestParam): Single<Result<List<VideoSeriesDto>>>

    fun trending(param: PageRequestParam): Single<Result<List<VideoSeriesDto>>>

    fun events(param: PageRequestParam): Single<Result<List<VideoSeriesDto>>>

    /**
     * Reports viewing progress for one video and only signals completion.
     */
    fun progress(seriesId: Long, videoId: Long,
                 request: VideoProgressRequestDto): Completable

    /**
     * Notes come back as a plain list with no paging, unlike comments.
     */
    fun getNotes(seriesId: Long, videoId: Long): Single<List<VideoNoteDto>>

    fun postNote(seriesId: Long, videoId: Long,
                 request: VideoNoteRequestDto): Completable

    /**
     * Reuses VideoNoteRequestDto from postNote, adding the noteId of the note to change.
     */
    fun updateNote(seriesId: Long, videoId: Long, noteId: Long,
                   request: VideoNoteRequestDto): Completable

    fun deleteNote(seriesId: Long, videoId: Long, noteId: Long): Completable

    /**
     * Pages through comments ordered by the given CommentSortType.
     */
    fun getComments(seriesId: Long, videoId: Long, sortType: CommentSortType,
                    param: PageRequestParam): Single<Result<List<CommentDto>>>

    fun postComment(seriesId: Long, videoId: Long,
                    request: CommentRequestDto): Completable

    fun deleteComment(seriesId: Long, videoId: Long, commentId: Long): Completable

    /**
     * Sends the same CommentRequestDto as postComment, aimed at commentId.
     */
    fun updateComment(seriesId: Long, videoId: Long, commentId: Long,
                      request: CommentRequestDto): Completable

    /**
     * Adds a reaction described by a ReactionRequestDto body to the given comment.
     */
    fun postCommentReaction(seriesId: Long, videoId: Long, commendId: Long,
                            request: ReactionRequestDto): Completable

    /**
     * Identifies the reaction to remove by its symbol string rather than by a request body.
     */
    fun deleteCommentReaction(seriesId: Long, videoId: Long, commentId: Long, symbol: String): Completable

}
