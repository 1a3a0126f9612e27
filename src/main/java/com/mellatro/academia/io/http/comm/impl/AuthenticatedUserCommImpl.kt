/*
 * Maps the signed-in user's operations onto HTTP endpoints under /v1/authenticated-user: the
 * session, account connections, notifications, video-series settings and linked social accounts.
 * Two Retrofit interfaces split these endpoints by resource. Each interface is built from the
 * shared client only when one of its methods is first needed, so the client is not touched at
 * construction. Every override forwards its arguments to one endpoint and returns the resulting
 * Single or Completable unchanged. No request goes out until the caller subscribes.
 */
package com.mellatro.academia.io.http.comm.impl

import com.mellatro.academia.annotation.Authenticate
import com.mellatro.academia.io.http.client.AcademiaPicksApiClient
import com.mellatro.academia.io.http.comm.AuthenticatedUserComm
import com.mellatro.academia.io.http.dto.AuthUserDto
import com.mellatro.academia.io.http.dto.NotificationDto
import com.mellatro.academia.io.http.dto.NotificationStatusDto
import com.mellatro.academia.io.http.dto.NotificationStatusUpdateRequestDto
import com.mellatro.academia.io.http.dto.SocialAccountDto
import com.mellatro.academia.io.http.dto.SocialAccountRequestDto
import com.mellatro.academia.io.http.dto.SocialAccountStatusUpdateRequestDto
import com.mellatro.academia.io.http.dto.UserConnectionRequestDto
import com.mellatro.academia.io.http.dto.UserDto
import com.mellatro.academia.io.http.dto.VideoSeriesSettingDto
import com.mellatro.academia.io.http.dto.VideoSeriesSettingRequestDto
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

/**
 * AuthenticatedUser API 通信
 */
class AuthenticatedUserCommImpl(client: AcademiaPicksApiClient) : AuthenticatedUserComm {
    /**
     * Endpoints for the session, connections, notifications and video-series settings. All of them
     * share the /v1/authenticated-user prefix, and the leading slash resolves each path from the
     * host root.
     */
    internal interface AuthenticatedUserService {
        @Authenticate
        @GET("/v1/authenticated-user")
        fun get(): Single<AuthUserDto>

        @Authenticate
        @POST("/v1/authenticated-user/connections")
        fun connections(@Body token: UserConnectionRequestDto): Single<UserDto>

        /**
         * from is nullable, and Retrofit leaves a null query parameter out of the URL. Wrapping
         * the list in Result gives the caller the raw response with its status and headers, and it
         * turns network failures into a value instead of an error signal.
         */
        @Authenticate
        @GET("/v1/authenticated-user/notifications")
        fun notifications(@Query("from") from: String?, @Query("limit") limit: Int): Single<Result<List<NotificationDto>>>

        @Authenticate
        @GET("/v1/authenticated-user/notifications/status")
        fun notificationsStatus(): Single<NotificationStatusDto>

        /**
         * The Completable ignores any response body. It completes on a successful status and
         * signals an error otherwise.
         */
        @Authenticate
        @PATCH("/v1/authenticated-user/notifications/status")
        fun updateNotificationsStatus(@Body readAt: NotificationStatusUpdateRequestDto): Completable

        @Authenticate
        @GET("/v1/authenticated-user/settings/video-series")
        fun getSettings(): Single<VideoSeriesSettingDto>

        @Authenticate
        @POST("/v1/authenticated-user/settings/video-series")
        fun postSettings(@Body request: VideoSeriesSettingRequestDto): Completable
    }

    /**
     * Social-account endpoints are kept in their own interface but are built from the same client
     * as the one above.
     */
    internal interface SocialAccountService {
        @Authenticate
        @GET("/v1/authenticated-user/social-accounts")
        fun get(): Single<List<SocialAccountDto>>

        @Authenticate
        @POST("/v1/authenticated-user/social-accounts")
        fun post(@Body request: SocialAccountRequestDto): Completable

        /**
         * Sets Content-Type explicitly in addition to the body. id fills the {id} segment, so
         * update(42, …) sends PATCH /v1/authenticated-user/social-accounts/42/status.
         */
        @Authenticate
        @Headers("Content-Type: application/json")
        @PATCH("/v1/authenticated-user/social-accounts/{id}/status")
        fun update(
                @Path("id") id: Long,
                @Body request: SocialAccountStatusUpdateRequestDto
        ): Completable

        /**
         * Sends no body. delete(42) issues DELETE /v1/authenticated-user/social-accounts/42 and
         * completes with no value.
         */
        @Authenticate
        @DELETE("/v1/authenticated-user/social-accounts/{id}")
        fun delete(
                @Path("id") id: Long
        ): Completable
    }

    /**
     * Created once, on first access, from the constructor's client. Kotlin's default lazy is
     * synchronized, so concurrent first calls still get one instance.
     */
    private val authUserService: AuthenticatedUserService by lazy {
        client.create(AuthenticatedUserService::class.java)
    }

    private val socialAccountService: SocialAccountService by lazy {
        client.create(SocialAccountService::class.java)
    }

    override fun session(): Single<AuthUserDto> =
            authUserService.get()

    override fun connections(token: UserConnectionRequestDto): Single<UserDto> =
            authUserService.connections(token)

    /**
     * This list pages by from and limit, while the event and favorite lists send page and limit
     * instead. A null from is simply omitted from the query.
     */
    override fun notifications(param: PageRequestParam): Single<Result<List<NotificationDto>>> =
            authUserService.notifications(from = param.from, limit = param.limit)

    override fun getNotificationsStatus(): Single<NotificationStatusDto> =
            authUserService.notificationsStatus()

    override fun updateNotificationsStatus(readAt: NotificationStatusUpdateRequestDto): Completable =
            authUserService.updateNotificationsStatus(readAt)

    override fun getSocialAccounts(): Single<List<SocialAccountDto>> =
            socialAccountService.get()

    override fun postSocialAccount(request: SocialAccountRequestDto): Completable =
            socialAccountService.post(request)

    /**
     * The id goes into the path and the request becomes the JSON body; both are passed through
     * untouched.
     */
    override fun updateSocialAccount(
            id: Long,
            request: SocialAccountStatusUpdateRequestDto
    ): Completable =
            socialAccountService.update(id, request)

    override fun deleteSocialAccount(id: Long): Completable =
            socialAccountService.delete(id)

    override fun getSettings(): Single<VideoSeriesSettingDto> =
            authUserService.getSettings()

    override fun postSettings(request: VideoSeriesSettingRequestDto): Completable =
            authUserService.postSettings(request)
}
