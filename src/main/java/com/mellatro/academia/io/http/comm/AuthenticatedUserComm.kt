/*
 * Declares the calls for the signed-in user's session, notifications, social accounts and video
 * series settings, each returning an RxJava Single or Completable. Reads return a Single that
 * emits one value or an error. Writes return a Completable, which signals only success or failure
 * and carries no body. The paged notifications call wraps its list in a Retrofit Result. The
 * caller then receives either the full response, with its status and headers, or the transport
 * error as a value, instead of through onError.
 */
package com.mellatro.academia.io.http.comm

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

interface AuthenticatedUserComm {
    fun session(): Single<AuthUserDto>

    fun getNotificationsStatus(): Single<NotificationStatusDto>

    /**
     * This is the only paged call here, driven by PageRequestParam.
     */
    fun notifications(param: PageRequestParam): Single<Result<List<NotificationDto>>>

    fun updateNotificationsStatus(readAt: NotificationStatusUpdateRequestDto): Completable

    fun connections(token: UserConnectionRequestDto): Single<UserDto>

    fun getSocialAccounts(): Single<List<SocialAccountDto>>

    /**
     * The id picks which social account receives the status carried in the request.
     */
    fun updateSocialAccount(id: Long,
                            request: SocialAccountStatusUpdateRequestDto): Completable

    fun postSocialAccount(request: SocialAccountRequestDto): Completable

    fun deleteSocialAccount(id: Long): Completable

    fun getSettings(): Single<VideoSeriesSettingDto>

    fun postSettings(request: VideoSeriesSettingRequestDto): Completable

}
