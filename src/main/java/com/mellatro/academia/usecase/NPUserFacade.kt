/*
 * Declares the account operations behind sign-in and profile editing. It covers creating and
 * updating mail and password credentials, password authentication, and Facebook and Twitter login,
 * sign-up, connect and disconnect. It also covers reading and editing the profile and picks. Calls
 * that yield a value return an RxJava Single, and calls that only report success or failure return
 * a Completable, so callers learn the outcome by subscribing.
 */
package com.mellatro.academia.usecase

import com.mellatro.academia.model.MyPick
import com.mellatro.academia.model.NPProfile
import com.mellatro.academia.model.NPRegisterProfile
import com.mellatro.academia.model.NPSocialConnectionStatus
import com.mellatro.academia.model.PickResult
import com.mellatro.academia.model.SocialSignIn
import com.mellatro.academia.model.User
import com.mellatro.academia.util.tracking.log.param.UpgradeParam
import io.reactivex.Completable
import io.reactivex.Single

interface NPUserFacade {

    /**
     * The id defaults to null, so get() and get(5L) both resolve here, and the null case is left
     * to the implementation.
     */
    fun get(id: Long? = null): Single<User>

    fun update(
        mailAddress: String,
        password: String,
        userId: Long
    ): Completable

    fun create(
        mailAddress: String,
        password: String
    ): Completable

    fun authenticate(
        userName: String,
        password: String
    ): Single<User>

    /**
     * Overloaded with register(profile) below; this form is chosen whenever a mail address,
     * trigger type and trigger id are passed.
     */
    fun register(
        mailAddress: String,
        triggerType: UpgradeParam.TriggerType,
        triggerId: Long
    ): Completable

    fun getSocialStatus(): Single<NPSocialConnectionStatus>

    fun fbConnect(accessToken: String): Completable

    fun fbLogin(accessToken: String): Single<SocialSignIn>

    fun fbSignUp(accessToken: String): Single<SocialSignIn>

    fun fbDisconnect(): Completable

    /**
     * Twitter calls need both token and secret, while the Facebook ones take only the access
     * token. Login and sign-up yield a SocialSignIn, and connect only completes.
     */
    fun twitterLogin(
        accessToken: String,
        secret: String
    ): Single<SocialSignIn>

    fun twitterSignUp(
        accessToken: String,
        secret: String
    ): Single<SocialSignIn>

    fun twitterConnect(
        accessToken: String,
        secret: String
    ): Completable

    /**
     * Disconnect calls take no arguments, so the implementation must work out which account to
     * unlink.
     */
    fun twitterDisconnect(): Completable

    // Profile

    fun register(profile: NPRegisterProfile): Completable

    fun getRegisterProfile(): Single<NPRegisterProfile>

    fun getProfile(): Single<NPProfile>

    fun pick(
        userId: Long,
        url: String,
        comment: String
    ): Single<PickResult>

    fun getMyPick(url: String): Single<MyPick>

    fun updateProfile(profile: NPProfile): Completable

    /**
     * Cover and icon uploads take raw bytes; the interface fixes no image format.
     */
    fun updateProfileCover(bytes: ByteArray): Completable

    fun updateProfileIcon(bytes: ByteArray): Completable

    /**
     * Declared var, so implementations must back it with state that can be both read and replaced.
     */
    var key: String
}
