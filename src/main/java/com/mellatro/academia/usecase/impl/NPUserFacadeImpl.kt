/*
 * Implements the user facade as a thin layer over two HTTP clients. Each call builds a DTO or maps
 * the response into a model, runs the request on the IO scheduler and delivers the result on the
 * main thread. A few calls also write to shared state on success: the signed-in user and
 * credential in AcademiaUserManager, or a pick event on RxBus. The Twitter and Facebook requests
 * all send one device id, which is created lazily and kept through the delegated `key` property.
 */
package com.mellatro.academia.usecase.impl

import android.util.Base64
import com.mellatro.academia.extension.observeOnMainThread
import com.mellatro.academia.extension.responseBody
import com.mellatro.academia.extension.subscribeOnIo
import com.mellatro.academia.io.delegate.CacheKeyDelegate
import com.mellatro.academia.io.http.comm.NPAcademiaComm
import com.mellatro.academia.io.http.comm.NPUsersComm
import com.mellatro.academia.io.http.dto.AcademiaRegisterRequestDto
import com.mellatro.academia.io.http.dto.FbCredentialDto
import com.mellatro.academia.io.http.dto.NPUserRegisterDto
import com.mellatro.academia.io.http.dto.PickRequestDto
import com.mellatro.academia.io.http.dto.TwitterCredentialDto
import com.mellatro.academia.io.persistence.kvs.client.KVSClient
import com.mellatro.academia.model.MyPick
import com.mellatro.academia.model.NPProfile
import com.mellatro.academia.model.NPRegisterProfile
import com.mellatro.academia.model.NPSocialConnectionStatus
import com.mellatro.academia.model.PickResult
import com.mellatro.academia.model.SocialSignIn
import com.mellatro.academia.model.User
import com.mellatro.academia.usecase.NPUserFacade
import com.mellatro.academia.util.crypt.CryptClient
import com.mellatro.academia.util.observer.bus.RxBus
import com.mellatro.academia.util.observer.event.PickCompleteEvent
import com.mellatro.academia.util.tracking.log.param.UpgradeParam
import com.mellatro.academia.util.user.AcademiaUserManager
import io.reactivex.Completable
import io.reactivex.Single
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.UUID
import java.util.concurrent.locks.ReentrantLock

/**
 * Every public method returns a cold Single or Completable, so nothing, including the
 * `doOnSubscribe`/`doOnSuccess` side effects, runs until a caller subscribes.
 */
@Suppress("DEPRECATION", "unused")
class NPUserFacadeImpl(
    private val npAcademiaComm: NPAcademiaComm,
    private val npUsersComm: NPUsersComm,
    private val manager: AcademiaUserManager,
    private val bus: RxBus,
    val kvs: KVSClient,
    crypt: CryptClient
) : NPUserFacade {

    /**
     * Passed only to CacheKeyDelegate, which receives it along with the crypt and kvs clients for
     * reading and writing `key`.
     */
    private val lock = ReentrantLock()
    /**
     * Backs the device id that getDeviceToken hands to every social-login DTO; getDeviceToken
     * reads it and, when it is empty, writes a new value.
     */
    override var key: String by CacheKeyDelegate(lock, crypt, kvs)

    override fun register(
        mailAddress: String,
        triggerType: UpgradeParam.TriggerType,
        triggerId: Long
    ): Completable {
        // A trigger id of 0 means "no target": 0 becomes a null `targetId`, while any other value,
        // such as 42, is sent unchanged.
        val modalTriggerId = if (triggerId == 0L) null else triggerId
        return npAcademiaComm.register(
            AcademiaRegisterRequestDto(
                mailAddress = mailAddress,
                triggerType = UpgradeParam.TriggerType.format(triggerType),
                targetId = modalTriggerId
            )
        ).subscribeOnIo().observeOnMainThread()
    }

    override fun register(profile: NPRegisterProfile): Completable {
        return npUsersComm.register(NPRegisterProfile.to(profile))
            .subscribeOnIo()
            .observeOnMainThread()
    }

    override fun getRegisterProfile(): Single<NPRegisterProfile> {
        return npUsersComm.getRegisteredProfile()
            .map { NPRegisterProfile.from(it) }
            .subscribeOnIo()
            .observeOnMainThread()
    }

    override fun getProfile(): Single<NPProfile> {
        return npUsersComm.getProfile()
            .map { NPProfile.from(it) }
            .subscribeOnIo()
            .observeOnMainThread()
    }

    override fun create(mailAddress: String, password: String): Completable {
        return npUsersComm.create(
            NPUserRegisterDto(
                mailAddress = mailAddress,
                password = password
            )
        ).subscribeOnIo()
            .observeOnMainThread()
    }

    /**
     * The caller's Long id is narrowed with `toInt()` because the DTO's `user` field takes an Int.
     */
    override fun update(mailAddress: String, password: String, userId: Long): Completable {
        return npUsersComm.update(
            NPUserRegisterDto(
                user = userId.toInt(),
                mailAddress = mailAddress,
                password = password
            )
        ).subscribeOnIo().observeOnMainThread()
    }

    override fun updateProfile(profile: NPProfile): Completable {
        return npUsersComm.updateProfile(
            NPProfile.to(profile)
        ).subscribeOnIo().observeOnMainThread()
    }

    /**
     * A non-null id fetches that user, falling back to `self()` when `user(id)` returns null. A
     * null id always fetches the signed-in user. If the response body is missing, the result is
     * `User.empty()`, not an error.
     */
    override fun get(id: Long?): Single<User> {
        return (if (id != null) {
            npUsersComm.user(id) ?: npUsersComm.self()
        } else npUsersComm.self())
            .map { result ->
                result.responseBody()?.let { User.from(it) } ?: User.empty()
            }
            .subscribeOnIo()
            .observeOnMainThread()
            .doOnSuccess {
                // This runs after `observeOnMainThread`, so `manager.self` is written on the main
                // thread. When `id` is null, even an empty user from a missing body is stored.
                if (id == null) {
                    // idがnull(ログインユーザー)のときだけたたかれるようにする
                    manager.self = it
                }
            }
    }

    override fun getSocialStatus(): Single<NPSocialConnectionStatus> {
        return npUsersComm.socialStatus()
            .map { NPSocialConnectionStatus.from(it.socialStatus) }
            .subscribeOnIo()
            .observeOnMainThread()
    }

    /**
     * Calls `self()` with no arguments. `userName` and `password` reach the server only through
     * the Basic credential that `doOnSubscribe` places in the manager.
     */
    override fun authenticate(userName: String, password: String): Single<User> {
        // Subscription travels upstream, so `doOnSubscribe` sets `manager.credential` before
        // `subscribeOnIo` schedules the `self()` request. Anything reading the credential during
        // that request therefore sees the new value. On success, the returned user becomes
        // `manager.self`.
        return npUsersComm.self()
            .map { result ->
                result.responseBody()?.let { User.from(it) } ?: User.empty()
            }
            .subscribeOnIo()
            .observeOnMainThread()
            .doOnSubscribe { manager.credential = toCredential(userName, password) }
            .doOnSuccess { manager.self = it }
    }

    override fun getMyPick(url: String): Single<MyPick> {
        return npUsersComm.getMyPick(url)
            .map { MyPick.from(it) }
            .subscribeOnIo()
            .observeOnMainThread()
    }

    /**
     * On success, the mapped PickResult is wrapped in a PickCompleteEvent and sent on the bus from
     * the main thread, so listeners hear about every completed pick.
     */
    override fun pick(userId: Long, url: String, comment: String): Single<PickResult> {
        return npUsersComm.pick(
            PickRequestDto(
                userId = userId,
                url = url,
                comment = comment
            )
        ).map { PickResult.from(it) }
            .subscribeOnIo()
            .observeOnMainThread()
            .doOnSuccess { bus.send(PickCompleteEvent(it)) }
    }

    /**
     * Sends the image bytes as a raw octet-stream body built by getRequestBody; no multipart
     * wrapping is added.
     */
    override fun updateProfileIcon(bytes: ByteArray): Completable {
        return npUsersComm.updateProfileIcon(getRequestBody(bytes))
            .subscribeOnIo()
            .observeOnMainThread()
    }

    override fun updateProfileCover(bytes: ByteArray): Completable {
        return npUsersComm.updateProfileCover(getRequestBody(bytes))
            .subscribeOnIo()
            .observeOnMainThread()
    }

    /**
     * The device id is generated when the DTO is built, which happens when this method is called,
     * not when the Single is subscribed.
     */
    override fun twitterLogin(accessToken: String, secret: String): Single<SocialSignIn> {
        return npUsersComm.twitterLogin(
            TwitterCredentialDto(
                accessToken = accessToken,
                secret = secret,
                deviceId = getDeviceToken()
            )
        ).map { SocialSignIn.from(it) }
            .subscribeOnIo()
            .observeOnMainThread()
            .doOnSuccess { }
    }

    override fun twitterSignUp(accessToken: String, secret: String): Single<SocialSignIn> {
        return npUsersComm.twitterSignUp(
            TwitterCredentialDto(
                accessToken = accessToken,
                secret = secret,
                deviceId = getDeviceToken()
            )
        ).map { SocialSignIn.from(it) }
            .subscribeOnIo()
            .observeOnMainThread()
            .doOnSuccess { }
    }

    /**
     * Takes no arguments, unlike twitterConnect, which sends a token, a secret and the device id.
     */
    override fun twitterDisconnect(): Completable {
        return npUsersComm.disconnectTwitter()
            .subscribeOnIo()
            .observeOnMainThread()
    }

    override fun twitterConnect(accessToken: String, secret: String): Completable {
        return npUsersComm.twitterConnect(
            TwitterCredentialDto(
                accessToken = accessToken,
                secret = secret,
                deviceId = getDeviceToken()
            )
        ).subscribeOnIo()
            .observeOnMainThread()
    }

    /**
     * Facebook credentials carry only the access token and the device id; there is no secret,
     * unlike the Twitter DTOs.
     */
    override fun fbLogin(accessToken: String): Single<SocialSignIn> {
        return npUsersComm.fbLogin(
            FbCredentialDto(
                accessToken = accessToken,
                deviceId = getDeviceToken()
            )
        ).map { SocialSignIn.from(it) }
            .subscribeOnIo()
            .observeOnMainThread()
            .doOnSuccess { }
    }

    override fun fbSignUp(accessToken: String): Single<SocialSignIn> {
        return npUsersComm.fbSignUp(
            FbCredentialDto(
                accessToken = accessToken,
                deviceId = getDeviceToken()
            )
        ).map { SocialSignIn.from(it) }
            .subscribeOnIo()
            .observeOnMainThread()
            .doOnSuccess { }
    }

    override fun fbDisconnect(): Completable {
        return npUsersComm.disconnectFacebook()
            .subscribeOnIo()
            .observeOnMainThread()
    }

    override fun fbConnect(accessToken: String): Completable {
        return npUsersComm.fbConnect(
            FbCredentialDto(
                accessToken = accessToken,
                deviceId = getDeviceToken()
            )
        ).subscribeOnIo()
            .observeOnMainThread()
    }

    /**
     * Builds an HTTP Basic authorization value from "user:password". For example, "a" and "b" give
     * "Basic YTpi". NO_WRAP keeps Base64 from adding line breaks, which would corrupt a header
     * value.
     */
    private fun toCredential(userName: String, password: String): String {
        return "Basic " + Base64.encodeToString(
            "$userName:$password".toByteArray(), Base64.NO_WRAP
        )
    }

    /**
     * The body is labelled "application/octet-stream" and carries the given bytes unchanged.
     */
    private fun getRequestBody(bytes: ByteArray): RequestBody {
        return bytes.toRequestBody("application/octet-stream".toMediaTypeOrNull())
    }

    /**
     * Creates a random UUID the first time `key` is empty and stores it through the delegate.
     * Later calls return that same value, so every Twitter and Facebook request sends a consistent
     * device id.
     */
    private fun getDeviceToken(): String {
        if (key.isEmpty()) key = UUID.randomUUID().toString()
        return key
    }
}
