/*
 * Adapts the VideosComm contract onto four Retrofit service interfaces covering video series
 * listings, watch progress, per-video comments, comment reactions and personal notes. Each public
 * method forwards to exactly one service method, unpacking PageRequestParam into page and limit
 * query values and turning enums and lists into the string or vararg forms Retrofit encodes. The
 * service proxies are built from the shared API client the first time one of their methods is
 * used. Calls return cold RxJava Single or Completable values, so no request is sent until a
 * caller subscribes.
 */
package com.mellatro.academia.io.http.comm.impl

import com.mellatro.academia.annotation.Authenticate
import com.mellatro.academia.io.http.client.AcademiaPicksApiClient
import com.mellatro.academia.io.http.comm.VideosComm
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
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Holds no state besides the client and the four proxies made from it, so one instance can be
 * shared by all callers.
 */
internal class VideosCommImpl(
    private val client: AcademiaPicksApiClient
) : VideosComm {

    /**
     * Kotlin's default lazy is synchronized, so client.create runs at most once per service even
     * when several threads hit it first at the same time.
     */
    private val videosService: VideosService by lazy {
        client.create(VideosService::class.java)
    }
    private val videosCommentReactionsService: VideosCommentReactionsService by lazy {
        client.create(VideosCommentReactionsService::class.java)
    }
    private val videosCommentsService: VideosCommentsService by lazy {
        client.create(VideosCommentsService::class.java)
    }
    private val videosNoteService: VideosNoteService by lazy {
        client.create(VideosNoteService::class.java)
    }

    /**
     * Series-level endpoints; the paged ones return Retrofit's Result, which delivers a network
     * failure or a non-2xx response as a value instead of failing the Single.
     */
    private interface VideosService {
        @GET("/v1/video-series/{id}")
        @Authenticate
        fun series(
            @Path("id") id: Long
        ): Single<VideoSeriesDto>

        @GET("/v1/video-series/{id}/related")
        @Authenticate
        fun related(
            @Path("id") seriesId: Long,
            @Query("page") page: Int,
            @Query("limit") limit: Int
        ): Single<Result<List<VideoSeriesDto>>>

        @GET("/v1/video-series/viewing")
        @Authenticate
        fun viewing(
            @Query("page") page: Int,
            @Query("limit") limit: Int
        ): Single<Result<List<VideoSeriesDto>>>

        @GET("/v1/video-series/histories")
        @Authenticate
        fun histries(
            @Query("page") page: Int,
            @Query("limit") limit: Int
        ): Single<Result<List<VideoSeriesDto>>>

        @GET("/v1/video-series/moocs")
        @Authenticate
        fun moocs(
            @Query("page") page: Int,
            @Query("limit") limit: Int
        ): Single<Result<List<VideoSeriesDto>>>

        @GET("/v1/video-series/events")
        @Authenticate
        fun events(
            @Query("page") page: Int,
            @Query("limit") limit: Int
        ): Single<Result<List<VideoSeriesDto>>>

        /**
         * Unlike the comment and note writes below, this body call has no explicit Content-Type
         * header, so its media type is whatever the body converter sets.
         */
        @PUT("/v1/video-series/{seriesId}/videos/{videoId}/progress")
        @Authenticate
        fun progress(
            @Path("seriesId") seriesId: Long,
            @Path("videoId") videoId: Long,
            @Body request: VideoProgressRequestDto
        ): Completable

        /**
         * Retrofit repeats a vararg query parameter once per element, so ids 3 and 7 become
         * ?id=3&id=7, and an empty array sends no id parameter at all.
         */
        @GET("/v1/video-series/status")
        @Authenticate
        fun status(
            @Query("id") vararg ids: Long
        ): Single<List<VideoSeriesStatusDto>>

        @GET("/v1/video-series/featured-categories/{id}")
        @Authenticate
        fun featured(
            @Path("id") id: Long
        ): Single<VideoSeriesFeaturedCategoryDto>

        @GET("/v1/video-series/featured-categories")
        @Authenticate
        fun featuredCategories(
            @Query("page") page: Int,
            @Query("limit") limit: Int
        ): Single<Result<List<VideoSeriesDto>>>

        @GET("/v1/video-series/trending")
        @Authenticate
        fun trending(
            @Query("page") page: Int,
            @Query("limit") limit: Int
        ): Single<Result<List<VideoSeriesDto>>>

        @GET("/v1/video-series/personalized")
        @Authenticate
        fun personalized(
            @Query("page") page: Int,
            @Query("limit") limit: Int
        ): Single<Result<List<VideoSeriesDto>>>
    }

    /**
     * The sort order travels as a plain query string; the caller below supplies the enum
     * constant's name.
     */
    private interface VideosCommentsService {
        @GET("/v1/video-series/{seriesId}/videos/{videoId}/comments")
        @Authenticate
        fun get(
            @Path("seriesId") seriesId: Long,
            @Path("videoId") videoId: Long,
            @Query("sortType") sortType: String,
            @Query("page") page: Int,
            @Query("limit") limit: Int
        ): Single<Result<List<CommentDto>>>

        /**
         * Write calls that carry a JSON body pin the Content-Type header explicitly.
         */
        @POST("/v1/video-series/{seriesId}/videos/{videoId}/comments")
        @Headers("Content-Type: application/json")
        @Authenticate
        fun post(
            @Path("seriesId") seriesId: Long,
            @Path("videoId") videoId: Long,
            @Body request: CommentRequestDto
        ): Completable

        @PATCH("/v1/video-series/{seriesId}/videos/{videoId}/comments/{commentId}")
        @Headers("Content-Type: application/json")
        @Authenticate
        fun update(
            @Path("seriesId") seriesId: Long,
            @Path("videoId") videoId: Long,
            @Path("commentId") commentId: Long,
            @Body request: CommentRequestDto
        ): Completable

        @DELETE("/v1/video-series/{seriesId}/videos/{videoId}/comments/{commentId}")
        @Authenticate
        fun delete(
            @Path("seriesId") seriesId: Long,
            @Path("videoId") videoId: Long,
            @Path("commentId") commentId: Long
        ): Completable
    }

    private interface VideosCommentReactionsService {
        @POST("/v1/video-series/{seriesId}/videos/{videoId}/comments/{commentId}/reactions")
        @Headers("Content-Type: application/json")
        @Authenticate
        fun post(
            @Path("seriesId") seriesId: Long,
            @Path("videoId") videoId: Long,
            @Path("commentId") commentId: Long,
            @Body request: ReactionRequestDto
        ): Completable

        @DELETE("/v1/video-series/{seriesId}/videos/{videoId}/comments/{commentId}/reactions/{symbol}")
        @Authenticate
        fun delete(
            @Path("seriesId") seriesId: Long,
            @Path("videoId") videoId: Long,
            @Path("commentId") commentId: Long,
            @Path("symbol") symbol: String
        ): Completable
    }

    /**
     * Notes use bare Single and Completable types, so a non-2xx response arrives as an
     * HttpException error rather than as a Result value.
     */
    private interface VideosNoteService {
        @GET("/v1/video-series/{seriesId}/videos/{videoId}/notes")
        @Authenticate
        fun get(
            @Path("seriesId") seriesId: Long,
            @Path("videoId") videoId: Long
        ): Single<List<VideoNoteDto>>

        @POST("/v1/video-series/{seriesId}/videos/{videoId}/notes")
        @Headers("Content-Type: application/json")
        @Authenticate
        fun post(
            @Path("seriesId") seriesId: Long,
            @Path("videoId") videoId: Long,
            @Body request: VideoNoteRequestDto
        ): Completable

        /**
         * The annotation value noteId, not the Kotlin parameter name videoNoteId, decides which
         * URL placeholder is filled.
         */
        @PATCH("/v1/video-series/{seriesId}/videos/{videoId}/notes/{noteId}")
        @Headers("Content-Type: application/json")
        @Authenticate
        fun update(
            @Path("seriesId") seriesId: Long,
            @Path("videoId") videoId: Long,
            @Path("noteId") videoNoteId: Long,
            @Body request: VideoNoteRequestDto
        ): Completable

        @DELETE("/v1/video-series/{seriesId}/videos/{videoId}/notes/{noteId}")
        @Authenticate
        fun delete(
            @Path("seriesId") seriesId: Long,
            @Path("videoId") videoId: Long,
            @Path("noteId") videoNoteId: Long
        ): Completable
    }

    /**
     * Returns the body directly, so a missing series or any HTTP error fails the Single instead of
     * yielding a Result.
     */
    override fun series(id: Long): Single<VideoSeriesDto> {
        return videosService.series(id)
    }

    override fun related(
        id: Long, param: PageRequestParam
    ): Single<Result<List<VideoSeriesDto>>> {
        // The series id fills the path while the paging pair becomes query values, e.g. page 2 and
        // limit 20 give /v1/video-series/5/related?page=2&limit=20.
        return videosService.related(id, param.page, param.limit)
    }

    override fun viewing(
        param: PageRequestParam
    ): Single<Result<List<VideoSeriesDto>>> {
        return videosService.viewing(param.page, param.limit)
    }

    override fun histories(
        param: PageRequestParam
    ): Single<Result<List<VideoSeriesDto>>> {
        // The public name histories maps to the service method histries, whose path is /histories.
        return videosService.histries(param.page, param.limit)
    }

    override fun moocs(
        param: PageRequestParam
    ): Single<Result<List<VideoSeriesDto>>> {
        return videosService.moocs(param.page, param.limit)
    }

    override fun events(
        param: PageRequestParam
    ): Single<Result<List<VideoSeriesDto>>> {
        return videosService.events(param.page, param.limit)
    }

    override fun progress(
        seriesId: Long,
        videoId: Long,
        request: VideoProgressRequestDto
    ): Completable {
        // A Completable ignores any response body and only signals success or failure of the PUT.
        return videosService.progress(seriesId, videoId, request)
    }

    override fun getComments(
        seriesId: Long,
        videoId: Long,
        sortType: CommentSortType,
        param: PageRequestParam
    ): Single<Result<List<CommentDto>>> {
        // Sending sortType.name means the server sees the Kotlin constant name, so renaming a
        // CommentSortType constant changes the wire value.
        return videosCommentsService.get(
            seriesId, videoId,
            sortType.name, param.page, param.limit
        )
    }

    override fun postCommentReaction(
        seriesId: Long, videoId: Long, commendId: Long, request: ReactionRequestDto
    ): Completable {
        // The commendId argument fills the commentId path slot.
        return videosCommentReactionsService.post(seriesId, videoId, commendId, request)
    }

    override fun deleteCommentReaction(
        seriesId: Long, videoId: Long, commentId: Long, symbol: String
    ): Completable {
        // The symbol identifies which reaction to remove, so deleting needs no request body.
        return videosCommentReactionsService.delete(seriesId, videoId, commentId, symbol)
    }

    override fun postComment(
        seriesId: Long, videoId: Long, request: CommentRequestDto
    ): Completable {
        // Creates a comment under the given video; the new comment's id is not returned, so
        // callers must refetch the list to see it.
        return videosCommentsService.post(seriesId, videoId, request)
    }

    override fun updateComment(
        seriesId: Long, videoId: Long, commentId: Long, request: CommentRequestDto
    ): Completable {
        // PATCH sends the same request type as posting, targeting the existing comment by id.
        return videosCommentsService.update(seriesId, videoId, commentId, request)
    }

    override fun deleteComment(seriesId: Long, videoId: Long, commentId: Long): Completable {
        return videosCommentsService.delete(seriesId, videoId, commentId)
    }

    override fun status(ids: List<Long>): Single<List<VideoSeriesStatusDto>> {
        // The list is copied into a LongArray and spread into the vararg, one id query parameter
        // per element; duplicates are sent twice.
        return videosService.status(*ids.toLongArray())
    }

    override fun getNotes(seriesId: Long, videoId: Long): Single<List<VideoNoteDto>> {
        // Returns every note for the video in one response, with no paging.
        return videosNoteService.get(seriesId, videoId)
    }

    override fun postNote(
        seriesId: Long,
        videoId: Long,
        request: VideoNoteRequestDto
    ): Completable {
        return videosNoteService.post(seriesId, videoId, request)
    }

    override fun updateNote(
        seriesId: Long,
        videoId: Long,
        noteId: Long,
        request: VideoNoteRequestDto
    ): Completable {
        // The noteId argument becomes the service's videoNoteId and fills the noteId path slot.
        return videosNoteService.update(seriesId, videoId, noteId, request)
    }

    override fun deleteNote(seriesId: Long, videoId: Long, noteId: Long): Completable {
        return videosNoteService.delete(seriesId, videoId, noteId)
    }

    /**
     * Fetches one featured category by id, unlike featuredCategories below, which pages series
     * lists.
     */
    override fun featured(id: Long): Single<VideoSeriesFeaturedCategoryDto> {
        return videosService.featured(id)
    }

    override fun featuredCategories(
        param: PageRequestParam
    ): Single<Result<List<VideoSeriesDto>>> {
        // Paged like the other listings, but the featured-categories path returns VideoSeriesDto
        // items.
        return videosService.featuredCategories(param.page, param.limit)
    }

    override fun trending(param: PageRequestParam): Single<Result<List<VideoSeriesDto>>> {
        // Same paging and Result handling as the other series lists, differing only in path.
        return videosService.trending(param.page, param.limit)
    }

    override fun personalized(param: PageRequestParam): Single<Result<List<VideoSeriesDto>>> {
        // Identical to trending apart from the path, so both behave the same on empty pages and
        // failures.
        return videosService.personalized(param.page, param.limit)
    }
}
