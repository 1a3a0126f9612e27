/*
 * Declares the user calls for social sign-in, account linking, picks, profile editing and
 * registration. Facebook and Twitter each have the same four calls: login, sign-up, connect and
 * disconnect. Login and sign-up return a SocialSignInDto. Connect and disconnect return only
 * completion. Profile reads return a Single, and profile writes return Completable. Image uploads
 * take a prebuilt OkHttp RequestBody.
 */
package com.mellatro.academia.io.http.comm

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

interface NPUsersComm {
    fun socialStatus(): Single<NPSelfDto>

    /**
     * user and self wrap the UserDto in a Retrofit Result, so HTTP failures arrive as values
     * rather than as errors.
     */
    fun user(id: Long): Single<Result<UserDto>>

    fun self(): Single<Result<UserDto>>

    fun fbLogin(request: FbCredentialDto): Single<SocialSignInDto>

    fun fbSignUp(request: FbCredentialDto): Single<SocialSignInDto>

    fun fbConnect(request: FbCredentialDto): Completable

    fun disconnectFacebook(): Completable

    fun twitterLogin(request: TwitterCredentialDto): Single<SocialSignInDto>

    fun twitterSignUp(request: TwitterCredentialDto): Single<SocialSignInDto>

    fun twitterConnect(request: TwitterCredentialDto): Completable

    fun disconnectTwitter(): Completable

    /**
     * Takes a url string as its only argument rather than an id.
     */
    fun getMyPick(url: String): Single<MyPickDto>

    fun pick(request: PickRequestDto): Single<PickResultDto>

    fun getProfile(): Single<NPProfileDto>

    fun updateProfile(profile: NPProfileDto): Completable

    /**
     * The caller builds the RequestBody, including its media type; the same applies to
     * updateProfileCover.
     */
    fun updateProfileIcon(requestBody: RequestBody): Completable

    fun updateProfileCover(requestBody: RequestBody): Completable
    /**
     * create and update both send an NPUserRegisterDto, while register sends an
     * NPRegisterProfileDto that getRegisteredProfile reads back.
     */
    fun create(user: NPUserRegisterDto): Completable
    fun update(user: NPUserRegisterDto): Completable
    fun register(profile: NPRegisterProfileDto): Completable
    fun getRegisteredProfile(): Single<NPRegisterProfileDto>
}
