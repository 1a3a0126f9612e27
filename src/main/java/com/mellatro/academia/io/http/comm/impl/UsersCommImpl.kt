/*
 * Maps user lookups, paged event and connection listings, muting and user tags onto authenticated
 * HTTP endpoints, returning Rx Single or Completable values. Three private annotated interfaces
 * group the endpoints. The client turns each one into a service on first use, and the service is
 * then kept. Every public method only picks a service and forwards its arguments. Paged methods
 * unpack PageRequestParam into page and limit query values and return Retrofit Result wrappers
 * instead of bare lists.
 */
package com.mellatro.academia.io.http.comm.impl

import com.mellatro.academia.annotation.Authenticate
import com.mellatro.academia.io.http.client.AcademiaPicksApiClient
import com.mellatro.academia.io.http.comm.UsersComm
import com.mellatro.academia.io.http.dto.EventDto
import com.mellatro.academia.io.http.dto.MuteRequestDto
import com.mellatro.academia.io.http.dto.TagDto
import com.mellatro.academia.io.http.dto.UserConnectionDto
import com.mellatro.academia.io.http.dto.UserDto
import com.mellatro.academia.io.http.dto.UserProfileDto
import com.mellatro.academia.io.http.dto.UserTagDto
import com.mellatro.academia.io.http.dto.UserTagUpdateRequestDto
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
import retrofit2.http.Path
import retrofit2.http.Query

class UsersCommImpl(private val client: AcademiaPicksApiClient) : UsersComm {

    /**
     * Each of the three services is created independently on first access, so a caller that never
     * touches muting never builds the mute service.
     */
    private val userService: UserService by lazy { client.create(UserService::class.java) }
    private val userMuteService: UsersMuteService by lazy { client.create(UsersMuteService::class.java) }
    private val userTagService: UserTagsService by lazy { client.create(UserTagsService::class.java) }

    override fun user(id: Long): Single<UserDto> {
        return userService.user(id)
    }

    override fun profile(id: Long): Single<UserProfileDto> {
        return userService.profile(id)
    }

    /**
     * The page and limit from the param become query values, so page 2 with limit 20 for user 7
     * requests /v1/users/7/events/participated?page=2&limit=20.
     */
    override fun participated(id: Long, param: PageRequestParam): Single<Result<List<EventDto>>> {
        return userService.participated(id, param.page, param.limit)
    }

    override fun connections(id: Long, param: PageRequestParam): Single<Result<List<UserConnectionDto>>> {
        return userService.connections(id, param.page, param.limit)
    }

    override fun getMutedUsers(id: Long, param: PageRequestParam): Single<Result<List<UserDto>>> {
        return userMuteService.get(id, param.page, param.limit)
    }

    override fun postMutedUser(id: Long, request: MuteRequestDto): Completable {
        return userMuteService.post(id, request)
    }

    /**
     * targetId fills the muted-user-id path segment, so deleteMutedUser(7, 9) sends DELETE
     * /v1/users/7/muted-users/9 with no body.
     */
    override fun deleteMutedUser(id: Long, targetId: Long): Completable {
        return userMuteService.delete(id, targetId)
    }

    /**
     * Lists tags under /v1/tags with no user id, while the per-user tag endpoints use /v2.
     */
    override fun getTags(): Single<List<TagDto>> {
        return userTagService.tags()
    }

    override fun getUserTags(id: Long): Single<List<UserTagDto>> {
        return userTagService.get(id)
    }

    override fun updateUserTags(id: Long, request: UserTagUpdateRequestDto): Completable {
        return userTagService.update(id, request)
    }

    private interface UserService {
        @Authenticate
        @GET("/v1/users/{id}")
        fun user(@Path("id") id: Long): Single<UserDto>

        @Authenticate
        @GET("/v1/users/{id}/profile")
        fun profile(@Path("id") id: Long): Single<UserProfileDto>

        /**
         * Result wraps either the response or the failure. HTTP error statuses and network errors
         * therefore arrive as a successful Single that the caller must inspect, and response
         * headers stay readable.
         */
        @Authenticate
        @GET("/v1/users/{id}/events/participated")
        fun participated(@Path("id") id: Long, @Query("page") page: Int, @Query("limit") limit: Int): Single<Result<List<EventDto>>>

        @Authenticate
        @GET("/v1/users/{id}/connections")
        fun connections(@Path("id") id: Long, @Query("page") page: Int, @Query("limit") limit: Int): Single<Result<List<UserConnectionDto>>>
    }

    private interface UsersMuteService {
        @Authenticate
        @GET("/v1/users/{id}/muted-users")
        fun get(@Path("id") id: Long, @Query("page") page: Int, @Query("limit") limit: Int): Single<Result<List<UserDto>>>

        @Authenticate
        @POST("/v1/users/{id}/muted-users")
        @Headers("Content-Type: application/json")
        fun post(@Path("id") id: Long, @Body request: MuteRequestDto): Completable

        @Authenticate
        @DELETE("/v1/users/{id}/muted-users/{muted-user-id}")
        fun delete(@Path("id") id: Long, @Path("muted-user-id") mutedUserId: Long): Completable
    }

    private interface UserTagsService {
        @Authenticate
        @GET("/v1/tags")
        fun tags(): Single<List<TagDto>>

        @Authenticate
        @GET("/v2/users/{id}/user-tags")
        fun get(@Path("id") id: Long): Single<List<UserTagDto>>

        /**
         * Sends the request body as a PATCH to the same path the GET reads, and the Completable
         * only signals success or failure.
         */
        @Authenticate
        @PATCH("/v2/users/{id}/user-tags")
        fun update(@Path("id") id: Long, @Body request: UserTagUpdateRequestDto): Completable
    }
}
