/*
 * Maps the user, profile, social sign-in and pick operations of NPUsersComm onto six private
 * Retrofit interfaces served by the MellaTro API client. Each interface becomes a proxy only when
 * a method using it is first called, so unused groups never build one. Every public method passes
 * its arguments straight through and returns the Rx type unchanged, so no request is sent until
 * something subscribes. The only shared state is the client and the cached proxies.
 */
package com.mellatro.academia.io.http.comm.impl

import com.mellatro.academia.annotation.Authenticate
import com.mellatro.academia.annotation.CsrfToken
import com.mellatro.academia.annotation.FakeMellaTro
import com.mellatro.academia.io.http.client.MellaTroApiClient
import com.mellatro.academia.io.http.comm.NPUsersComm
import com.mellatro.academia.io.http.dto.FbCredentialDto
import com.mellatro.academia.io.http.dto.MyPickDto
import com.mellatro.academia.io.http.dto.NPProfileDto
import com.mellatro.academia.io.http.dto.NPRegisterProfileDto
import com.mellatro.academia.io.http.dto.NPSelfDto
import com.mellatro.academia.io.http.dto.NPUserRegisterDto
import com.mellatro.academia.io.http.dto.PickRequestDto
import com.mellatro.academia.io.http.dto.PickResultDto
import com.mellatro.academia.io.http.dto.SocialSignInDto
import com.mellatro.academia.io.http.dto.TwitterCredentialDto
import com.mellatro.academia.io.http.dto.UserDto
import io.reactivex.Completable
import io.reactivex.Single
import okhttp3.RequestBody
import retrofit2.adapter.rxjava2.Result
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

internal class NPUsersCommImpl internal constructor(private val client: MellaTroApiClient) : NPUsersComm {

    /**
     * Kotlin's default lazy is synchronized, so concurrent first calls still create just one proxy
     * per interface; the same holds for the five properties below.
     */
    private val selfService: SelfService by lazy {
        client.create(SelfService::class.java)
    }

    private val userService: UsersService by lazy {
        client.create(UsersService::class.java)
    }

    private val registerProfileService: RegisterProfileService by lazy {
        client.create(RegisterProfileService::class.java)
    }

    private val profileService: ProfileService by lazy {
        client.create(ProfileService::class.java)
    }

    private val pagesService: PagesService by lazy {
        client.create(PagesService::class.java)
    }

    private val socialService: SocialService by lazy {
        client.create(SocialService::class.java)
    }

    /**
     * create and update send the same NPUserRegisterDto to /self and differ only by POST versus
     * PUT; update is additionally marked Authenticate.
     */
    override fun create(user: NPUserRegisterDto): Completable {
        return selfService.create(user)
    }

    override fun update(user: NPUserRegisterDto): Completable {
        return selfService.update(user)
    }

    override fun register(profile: NPRegisterProfileDto): Completable {
        return registerProfileService.put(profile)
    }

    override fun getRegisteredProfile(): Single<NPRegisterProfileDto> {
        return registerProfileService.get()
    }

    override fun getProfile(): Single<NPProfileDto> {
        return profileService.get()
    }

    override fun updateProfile(profile: NPProfileDto): Completable {
        return profileService.put(profile)
    }

    /**
     * With the Result wrapper, both an HTTP error status and an I/O failure arrive through
     * onSuccess: the first inside the response, the second as Result.error. Callers must therefore
     * check the Result themselves instead of relying on onError.
     */
    override fun self(): Single<Result<UserDto>> {
        return selfService.get()
    }

    /**
     * Requests the same /self path as self(), but sends X-API-Version 2 and parses the body as
     * NPSelfDto; without a Result wrapper, an error status ends the Single in onError.
     */
    override fun socialStatus(): Single<NPSelfDto> {
        return selfService.getSocialStatus()
    }

    override fun user(id: Long): Single<Result<UserDto>> {
        return userService.user(id)
    }

    /**
     * Retrofit URL-encodes the url value as a query parameter, so any ? or & inside it does not
     * split into extra parameters.
     */
    override fun getMyPick(url: String): Single<MyPickDto> {
        return selfService.getPick(url)
    }

    override fun pick(request: PickRequestDto): Single<PickResultDto> {
        return pagesService.pick(request)
    }

    override fun updateProfileIcon(requestBody: RequestBody): Completable {
        return selfService.putIcon(requestBody)
    }

    override fun updateProfileCover(requestBody: RequestBody): Completable {
        return selfService.putCover(requestBody)
    }

    /**
     * Unlike the connect and disconnect calls, the login and sign-up calls for both networks are
     * not marked Authenticate, and they emit a SocialSignInDto instead of just completing.
     */
    override fun twitterLogin(request: TwitterCredentialDto): Single<SocialSignInDto> {
        return socialService.twitterLogin(request)
    }

    override fun twitterSignUp(request: TwitterCredentialDto): Single<SocialSignInDto> {
        return socialService.twitterSignUp(request)
    }

    override fun disconnectTwitter(): Completable {
        return socialService.twitterDisconnect()
    }

    override fun twitterConnect(request: TwitterCredentialDto): Completable {
        return socialService.twitterConnect(request)
    }

    override fun fbLogin(request: FbCredentialDto): Single<SocialSignInDto> {
        return socialService.fbLogin(request)
    }

    override fun fbSignUp(request: FbCredentialDto): Single<SocialSignInDto> {
        return socialService.fbSignUp(request)
    }

    override fun disconnectFacebook(): Completable {
        return socialService.fbDisconnect()
    }

    override fun fbConnect(request: FbCredentialDto): Completable {
        return socialService.fbConnect(request)
    }

    /**
     * create is the only /self call without Authenticate. get and getSocialStatus share one path
     * and differ only by the version header and the body type they parse.
     */
    private interface SelfService {

        @CsrfToken
        @FakeMellaTro
        @POST("/self")
        fun create(@Body user: NPUserRegisterDto): Completable

        @Authenticate
        @CsrfToken
        @FakeMellaTro
        @PUT("/self")
        fun update(@Body user: NPUserRegisterDto): Completable

        @Authenticate
        @GET("/self")
        fun get(): Single<Result<UserDto>>

        @Authenticate
        @GET("/self")
        @Headers("X-API-Version: 2")
        fun getSocialStatus(): Single<NPSelfDto>

        @Authenticate
        @GET("/self/pick")
        fun getPick(@Query("url") url: String): Single<MyPickDto>

        /**
         * Both image uploads take a raw RequestBody and declare Content-Type image/jpeg, so the
         * caller supplies already encoded bytes.
         */
        @Authenticate
        @CsrfToken
        @FakeMellaTro
        @Headers("Content-Type: image/jpeg")
        @PUT("/self/profile/cover")
        fun putCover(@Body requestBody: RequestBody): Completable

        @Authenticate
        @CsrfToken
        @FakeMellaTro
        @Headers("Content-Type: image/jpeg")
        @PUT("/self/cover")
        fun putIcon(@Body requestBody: RequestBody): Completable
    }

    private interface UsersService {

        /**
         * Like SelfService.get, this returns a Result, so a failed or missing user arrives as data
         * rather than as an error. The id is written into the path: 42 requests /users/42.
         */
        @Authenticate
        @GET("/users/{userId}")
        fun user(@Path("userId") id: Long): Single<Result<UserDto>>

    }

    private interface SocialService {

        @Authenticate
        @CsrfToken
        @FakeMellaTro
        @POST("/social/connect/facebook")
        fun fbConnect(@Body request: FbCredentialDto): Completable

        /**
         * Both disconnect calls use DELETE with no body, and the Completable finishes on any 2xx
         * status, including 204 with an empty body.
         */
        @Authenticate
        @CsrfToken
        @FakeMellaTro
        @DELETE("/social/facebook")
        fun fbDisconnect(): Completable

        @CsrfToken
        @FakeMellaTro
        @POST("/social/login/facebook")
        fun fbLogin(@Body request: FbCredentialDto): Single<SocialSignInDto>

        @CsrfToken
        @FakeMellaTro
        @POST("/social/signup/facebook")
        fun fbSignUp(@Body request: FbCredentialDto): Single<SocialSignInDto>

        @Authenticate
        @CsrfToken
        @FakeMellaTro
        @POST("/social/connect/twitter")
        fun twitterConnect(@Body request: TwitterCredentialDto): Completable

        @Authenticate
        @CsrfToken
        @FakeMellaTro
        @DELETE("/social/twitter")
        fun twitterDisconnect(): Completable

        @CsrfToken
        @FakeMellaTro
        @POST("/social/login/twitter")
        fun twitterLogin(@Body request: TwitterCredentialDto): Single<SocialSignInDto>

        @CsrfToken
        @FakeMellaTro
        @POST("/social/signup/twitter")
        fun twitterSignUp(@Body request: TwitterCredentialDto): Single<SocialSignInDto>
    }

    /**
     * ProfileService and RegisterProfileService each pair a GET and a PUT on the same DTO type. An
     * object read with get can therefore be edited and sent back with put on the same path.
     */
    private interface ProfileService {

        @Authenticate
        @FakeMellaTro
        @GET("/profile")
        fun get(): Single<NPProfileDto>

        @Authenticate
        @CsrfToken
        @FakeMellaTro
        @PUT("/profile")
        fun put(@Body profile: NPProfileDto): Completable
    }

    private interface RegisterProfileService {

        @Authenticate
        @CsrfToken
        @FakeMellaTro
        @GET("/register/profile")
        fun get(): Single<NPRegisterProfileDto>

        @Authenticate
        @CsrfToken
        @FakeMellaTro
        @PUT("/register/profile")
        fun put(@Body profile: NPRegisterProfileDto): Completable
    }

    /**
     * pick posts a PickRequestDto and emits the parsed PickResultDto; an error status ends the
     * Single with an HttpException.
     */
    private interface PagesService {

        @Authenticate
        @CsrfToken
        @FakeMellaTro
        @POST("/pages/pick")
        fun pick(@Body request: PickRequestDto): Single<PickResultDto>
    }
}
