/*
 * Manages a user's favorites through endpoints under /v2/users/{id}/favorites: a paged list,
 * registering, updating and deleting one favorite. One Retrofit interface holds all four endpoints
 * and is created from the shared client the first time it is used. Each override passes its
 * arguments straight through. The user id is a path segment on every call, so each request targets
 * the user id given by the caller.
 */
package com.mellatro.academia.io.http.comm.impl

import com.mellatro.academia.annotation.Authenticate
import com.mellatro.academia.io.http.client.AcademiaPicksApiClient
import com.mellatro.academia.io.http.comm.FavoriteComm
import com.mellatro.academia.io.http.dto.FavoriteDto
import com.mellatro.academia.io.http.dto.FavoriteRequestDto
import com.mellatro.academia.io.http.dto.FavoriteUpdateRequestDto
import com.mellatro.academia.params.PageRequestParam

import io.reactivex.Completable
import io.reactivex.Single

import retrofit2.adapter.rxjava2.Result
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * アカデミアお気に入りAPI 通信
 */
class FavoriteCommImpl(private val client: AcademiaPicksApiClient) : FavoriteComm {
    /**
     * Uses the v2 prefix, unlike the v1 event and user endpoints.
     */
    private interface FavoriteService {
        @Authenticate
        @GET("/v2/users/{id}/favorites")
        fun get(
                @Path("id") userId: Long,
                @Query("page") page: Int,
                @Query("limit") limit: Int
        ): Single<Result<List<FavoriteDto>>>

        /**
         * register and update share the URL and differ only in method and body type.
         */
        @Authenticate
        @POST("/v2/users/{id}/favorites")
        fun register(
                @Path("id") userId: Long,
                @Body request: FavoriteRequestDto
        ): Completable

        /**
         * The PATCH goes to the collection path with no favorite id, unlike delete, so which
         * favorite changes can only travel in the request body.
         */
        @Authenticate
        @PATCH("/v2/users/{id}/favorites")
        fun update(
                @Path("id") userId: Long,
                @Body request: FavoriteUpdateRequestDto
        ): Completable

        /**
         * delete(3, 9) sends DELETE /v2/users/3/favorites/9 with no body.
         */
        @Authenticate
        @DELETE("/v2/users/{id}/favorites/{favorite-id}")
        fun delete(
                @Path("id") userId: Long,
                @Path("favorite-id") favoriteId: Long
        ): Completable
    }

    /**
     * Built on first access; later calls reuse the same instance.
     */
    private val favoriteService: FavoriteService by lazy {
        client.create(FavoriteService::class.java)
    }

    /**
     * page and limit from param go into the query, while userId fills the path.
     */
    override fun get(
            userId: Long,
            param: PageRequestParam
    ): Single<Result<List<FavoriteDto>>> =
            favoriteService.get(userId, param.page, param.limit)

    override fun register(
            userId: Long,
            request: FavoriteRequestDto
    ): Completable =
            favoriteService.register(userId, request)

    override fun update(
            userId: Long,
            request: FavoriteUpdateRequestDto
    ): Completable =
            favoriteService.update(userId, request)

    override fun delete(
            userId: Long,
            favoriteId: Long
    ): Completable =
            favoriteService.delete(userId, favoriteId)
}
