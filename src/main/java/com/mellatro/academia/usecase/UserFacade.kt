/*
 * Declares user-centred queries and edits: profiles, participated events, connections, mutes and
 * tags. It also declares locally kept flags for the FCM token and Twitter authentication. Paged
 * lists take a PageRequestParam that defaults to a fresh instance, and mutes are addressed by the
 * acting user id plus a target id.
 */
package com.mellatro.academia.usecase

import com.mellatro.academia.model.Event
import com.mellatro.academia.model.Tag
import com.mellatro.academia.model.User
import com.mellatro.academia.model.UserConnection
import com.mellatro.academia.model.UserProfile
import com.mellatro.academia.model.UserTag
import com.mellatro.academia.params.PageRequestParam
import com.mellatro.academia.params.Paginatable
import io.reactivex.Completable
import io.reactivex.Single

interface UserFacade {

    /**
     * Returns nothing and no Rx type, unlike the calls below.
     */
    fun destroy()

    fun get(id: Long): Single<User>

    fun profile(id: Long): Single<UserProfile>

    fun participated(
        id: Long,
        param: PageRequestParam = PageRequestParam()
    ): Single<Paginatable<Event>>

    fun connections(
        id: Long,
        param: PageRequestParam = PageRequestParam()
    ): Single<Paginatable<UserConnection>>

    fun getMutedUsers(
        id: Long,
        param: PageRequestParam = PageRequestParam()
    ): Single<Paginatable<User>>

    /**
     * postMute and deleteMute share the same (id, targetId) signature.
     */
    fun postMute(id: Long, targetId: Long): Completable

    fun deleteMute(id: Long, targetId: Long): Completable

    /**
     * Takes only a token and yields the resulting User.
     */
    fun requestConnection(
        token: String
    ): Single<User>

    fun getTags(): Single<List<Tag>>

    /**
     * Sends tag ids rather than Tag objects; they are read back as UserTag values through
     * getUserTags.
     */
    fun updateUserTags(id: Long, tagIds: List<Long>): Completable

    fun getUserTags(id: Long): Single<List<UserTag>>

    /**
     * Each flag has a setter and a getter, so implementations must keep state that can be both
     * read and written.
     */
    fun setFCMTokenFlag(flag: Boolean)
    fun getFCMTokenFlag(): Boolean

    fun setTwitterAuthenticationFlag(flag: Boolean)
    fun getTwitterAuthenticationFlag(): Boolean

    /**
     * Takes no arguments and only signals completion or failure.
     */
    fun updateAuthUser() : Completable
}
