/*
 * Wraps the users and authenticated-user HTTP clients in Rx pipelines that run requests on the IO
 * scheduler, deliver results on the main thread, and convert response DTOs into app models. The
 * paged calls pair the mapped body with the response headers in a Paginatable. A few user flags
 * are read and written straight through the key-value store. destroy() wipes local user state: the
 * download cache, download records, the user manager, stored preferences, and cookies in both the
 * HTTP cookie handler and the WebView cookie manager. updateAuthUser() sets manager.authUser
 * before it completes, so completion observers can read the new value.
 */
package com.mellatro.academia.usecase.impl

import android.content.Context
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.WebView

import com.google.android.exoplayer2.upstream.cache.SimpleCache
import com.mellatro.academia.extension.observeOnMainThread
import com.mellatro.academia.extension.responseBody
import com.mellatro.academia.extension.responseHeaders
import com.mellatro.academia.extension.subscribeOnIo
import com.mellatro.academia.io.http.client.AcademiaCookieHandler
import com.mellatro.academia.io.http.comm.AuthenticatedUserComm
import com.mellatro.academia.io.http.comm.UsersComm
import com.mellatro.academia.io.http.dto.MuteRequestDto
import com.mellatro.academia.io.http.dto.UserConnectionRequestDto
import com.mellatro.academia.io.http.dto.UserTagUpdateRequestDto
import com.mellatro.academia.io.persistence.kvs.client.KVSClient
import com.mellatro.academia.model.AuthUser
import com.mellatro.academia.model.Event
import com.mellatro.academia.model.Tag
import com.mellatro.academia.model.User
import com.mellatro.academia.model.UserConnection
import com.mellatro.academia.model.UserProfile
import com.mellatro.academia.model.UserTag
import com.mellatro.academia.params.PageRequestParam
import com.mellatro.academia.params.Paginatable
import com.mellatro.academia.usecase.DownloadMovieFacade
import com.mellatro.academia.usecase.DownloadMovieSeriesFacade
import com.mellatro.academia.usecase.UserFacade
import com.mellatro.academia.util.exo.AcExoDatabaseProvider
import com.mellatro.academia.util.exo.AcExoDownloadManager
import com.mellatro.academia.util.exo.DownloadCache
import com.mellatro.academia.util.exo.DownloadDirectory
import com.mellatro.academia.util.user.AcademiaUserManager

import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.rxkotlin.subscribeBy

/**
 * downloadManager and cache are var only so that destroy() can drop these references.
 */
class UserFacadeImpl(
        val context: Context,
        private val usersComm: UsersComm,
        private val authenticatedUserComm: AuthenticatedUserComm,
        private val manager: AcademiaUserManager,
        private val dir: DownloadDirectory,
        private val dbProvider: AcExoDatabaseProvider,
        private val kvs: KVSClient,
        private val downloadMovieFacade: DownloadMovieFacade,
        private val downloadMovieSeriesFacade: DownloadMovieSeriesFacade,
        private var downloadManager: AcExoDownloadManager?,
        private var cache: DownloadCache?,
        private val cookieHandler: AcademiaCookieHandler) : UserFacade {

    /**
     * Each step below runs in sequence on the caller's thread, except the two deleteAll() calls.
     * Their subscriptions are not kept, so they cannot be cancelled and may still be running when
     * this method returns.
     */
    override fun destroy() {
        // ExoPlayer's static delete removes every cached file in the download directory and the
        // matching index data held through the database provider.
        SimpleCache.delete(dir.downloadDirectory, dbProvider.provider)
        downloadMovieFacade.deleteAll().subscribeBy(onError = {}) // ignore result
        downloadMovieSeriesFacade.deleteAll().subscribeBy(onError = {}) // ignore result
        // clear() followed by init() leaves the manager reinitialised and usable rather than
        // merely emptied.
        manager.clear()
        manager.init()
        kvs.userDomestic.clear()
        // cacheKey is set explicitly after clear(), as are the two flags below, so these fields
        // hold known values rather than whatever clear() leaves.
        kvs.userDomestic.cacheKey = ""
        // The FCM refresh flag is raised here and then read through getFCMTokenFlag().
        kvs.userDomestic.needToRefreshFCMToken = true
        kvs.userDomestic.needDataClear = false
        downloadManager = null
        cache = null

        // cookie
        cookieHandler.manager.cookieStore.removeAll()
        // The cookie store above belongs to the HTTP client only, so WebView cookies have to be
        // removed separately.
        removeWebViewCookies()
    }

    override fun setFCMTokenFlag(flag: Boolean) {
        kvs.userDomestic.needToRefreshFCMToken = flag
    }

    override fun getFCMTokenFlag(): Boolean {
        return kvs.userDomestic.needToRefreshFCMToken
    }

    override fun setTwitterAuthenticationFlag(flag: Boolean) {
        kvs.userDomestic.twitterAuthentication = flag
    }

    override fun getTwitterAuthenticationFlag(): Boolean {
        return kvs.userDomestic.twitterAuthentication
    }

    /**
     * map comes after observeOnMainThread, so the DTO-to-model conversion runs on the main thread.
     * The same ordering applies to every mapped call below.
     */
    override fun get(id: Long): Single<User> {
        return usersComm.user(id).subscribeOnIo()
                .observeOnMainThread()
                .map(User.Companion::from)
    }

    override fun updateAuthUser(): Completable {
        // Completable.create turns the session Single into a completion signal. It adds a side
        // effect: the mapped user is stored on the manager before onComplete fires.
        return Completable.create { emitter ->
            val disposable = authenticatedUserComm.session().subscribeOnIo()
                    .observeOnMainThread()
                    .map(AuthUser.Companion::from)
                    .subscribeBy(onError = {
                        emitter.onError(it)
                    }, onSuccess = {
                        manager.authUser = it
                        emitter.onComplete()
                    })
            // Linking the inner disposable means that disposing the returned Completable also
            // cancels the session request.
            emitter.setDisposable(disposable)
        }
    }

    override fun requestConnection(token: String): Single<User> {
        return authenticatedUserComm.connections(UserConnectionRequestDto(token)).subscribeOnIo()
                .observeOnMainThread()
                .map(User.Companion::from)
    }

    override fun profile(id: Long): Single<UserProfile> {
        return usersComm.profile(id).subscribeOnIo()
                .observeOnMainThread()
                .map(UserProfile.Companion::from)
    }

    /**
     * If responseBody() returns null, the Paginatable receives a null list instead of an empty
     * one. The headers are passed through unchanged.
     */
    override fun participated(id: Long, param: PageRequestParam): Single<Paginatable<Event>> {
        return usersComm.participated(id, param).subscribeOnIo()
                .observeOnMainThread()
                .map { res ->
                    Paginatable(
                            res.responseBody()?.map(Event.Companion::from),
                            res.responseHeaders())
                }
    }

    override fun connections(id: Long, param: PageRequestParam): Single<Paginatable<UserConnection>> {
        return usersComm.connections(id, param).subscribeOnIo()
                .observeOnMainThread()
                .map { res ->
                    Paginatable(
                            res.responseBody()?.map(UserConnection.Companion::from),
                            res.responseHeaders())
                }
    }

    override fun getMutedUsers(id: Long, param: PageRequestParam): Single<Paginatable<User>> {
        return usersComm.getMutedUsers(id, param).subscribeOnIo()
                .observeOnMainThread()
                .map { res ->
                    Paginatable(
                            res.responseBody()?.map(User.Companion::from),
                            res.responseHeaders())
                }
    }

    /**
     * The target id is wrapped in a request DTO here, whereas deleteMute passes it as a bare
     * argument.
     */
    override fun postMute(id: Long, targetId: Long): Completable {
        return usersComm.postMutedUser(id, MuteRequestDto(targetId)).subscribeOnIo()
                .observeOnMainThread()
    }

    override fun deleteMute(id: Long, targetId: Long): Completable {
        return usersComm.deleteMutedUser(id, targetId).subscribeOnIo()
                .observeOnMainThread()
    }

    /**
     * The response is a plain list, so each element is mapped directly with no header or null-body
     * handling.
     */
    override fun getTags(): Single<List<Tag>> {
        return usersComm.getTags().subscribeOnIo()
            .observeOnMainThread()
            .map { it.map(Tag.Companion::from) }
    }

    override fun getUserTags(id: Long): Single<List<UserTag>> {
        return usersComm.getUserTags(id).subscribeOnIo()
            .observeOnMainThread()
            .map { it.map(UserTag.Companion::from) }
    }

    override fun updateUserTags(id: Long, tagIds: List<Long>): Completable {
        return usersComm.updateUserTags(id, UserTagUpdateRequestDto(tagIds)).subscribeOnIo()
            .observeOnMainThread()
    }

    /**
     * A WebView must be created on a Looper thread, normally the main thread, so destroy() has to
     * run on such a thread. This temporary instance exists only to clear the shared WebView cache,
     * disk files included, and is then destroyed.
     */
    private fun removeWebViewCookies() {
        val webView = WebView(context)
        webView.clearCache(true)
        webView.destroy()
        // On API 22 and above, the cookie removals run asynchronously with no callback, and
        // flush() persists the cleared state to storage.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
            val cookieManager = CookieManager.getInstance()
            cookieManager.removeAllCookies(null)
            cookieManager.removeSessionCookies(null)
            cookieManager.flush()
        } else {
            // Before API 22, CookieSyncManager must be created before CookieManager is used. The
            // finally block stops syncing even if a removal throws, and sync() then writes the
            // changes without waiting for the periodic sync.
            val cookieSyncManager = CookieSyncManager.createInstance(context)
            try {
                cookieSyncManager.startSync()
                val cookieManager = CookieManager.getInstance()
                cookieManager.removeAllCookie()
                cookieManager.removeSessionCookie()
            } finally {
                cookieSyncManager.stopSync()
            }
            cookieSyncManager.sync()
        }
    }
}
