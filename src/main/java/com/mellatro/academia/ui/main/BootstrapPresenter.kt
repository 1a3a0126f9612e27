/*
 * Decides at app start which screen the view should open, and queues deep links to be handled
 * later. handlePendingScheme reads the launching Intent: academia URIs are queued directly, http
 * URIs are passed through each converter, and a tapped push notification is tracked with its
 * academia URI queued. checkUserLifecycle checks the stored credential, token and flags in a fixed
 * priority order. Where user data is needed, it fetches that data over the network before calling
 * the matching navigation method on the view, with subscriptions bound to this presenter's
 * lifecycle.
 */
package com.mellatro.academia.ui.main

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.mellatro.academia.extension.convAcademiaBooksScheme
import com.mellatro.academia.extension.convAcademiaEventMoviesScheme
import com.mellatro.academia.extension.convAcademiaEventScheme
import com.mellatro.academia.extension.convAcademiaMoocScheme
import com.mellatro.academia.extension.convAcademiaProfessorScheme
import com.mellatro.academia.extension.convAcademiaUserScheme
import com.mellatro.academia.extension.convAcademiaVideoScheme
import com.mellatro.academia.extension.isAcademia
import com.mellatro.academia.extension.isHttp
import com.mellatro.academia.extension.isOnline
import com.mellatro.academia.extension.toHttpError
import com.mellatro.academia.io.persistence.kvs.client.KVSClient
import com.mellatro.academia.model.NPRegisterProfile
import com.mellatro.academia.model.PushNotification
import com.mellatro.academia.model.User
import com.mellatro.academia.params.Constants
import com.mellatro.academia.usecase.NPUserFacade
import com.mellatro.academia.usecase.TrackerFacade
import com.mellatro.academia.usecase.UserFacade
import com.mellatro.academia.util.crypt.CryptClient
import com.mellatro.academia.util.deeplink.PendingScheme
import com.mellatro.academia.util.json.JsonParser
import com.mellatro.academia.util.observer.RxLifecycleObserver
import com.mellatro.academia.util.tracking.log.TapNotification
import com.mellatro.academia.util.user.AcademiaUserManager
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import io.reactivex.rxkotlin.subscribeBy
import org.kodein.di.Kodein
import org.kodein.di.generic.instance

class BootstrapPresenter(
    private val view: BootstrapContract.View
) : RxLifecycleObserver(),
    BootstrapContract.Presenter {

    /**
     * Dependencies below resolve lazily from the view's Kodein container, so the view must expose
     * a usable container when the presenter is constructed.
     */
    override val kodein: Kodein = view.kodein
    private val trackerFacade by instance<TrackerFacade>()
    private val pending by instance<PendingScheme>()
    private val npUserFacade by instance<NPUserFacade>()
    private val userFacade by instance<UserFacade>()
    private val crypt by instance<CryptClient>()
    private val parser by instance<JsonParser>()
    private val manager by instance<AcademiaUserManager>()
    private val kvs by instance<KVSClient>()
    private val context by instance<Context>()

    init {
        // Registers this observer with the view's lifecycle, which the bindToLifecycle calls in
        // the fetch helpers depend on.
        view.bindLifecycle(this)
    }

    override fun handlePendingScheme(intent: Intent) {
        intent.data?.also {
            if (it.isAcademia) {
                pending.push(it)
            } else if (it.isHttp) {
                // Every converter is tried independently, so one http URI can queue several
                // schemes if more than one converter accepts it, and none if all return null.
                it.convAcademiaEventScheme()?.also { pending.push(it) }
                it.convAcademiaEventMoviesScheme()?.also { pending.push(it) }
                it.convAcademiaMoocScheme()?.also { pending.push(it) }
                it.convAcademiaVideoScheme()?.also { pending.push(it) }
                it.convAcademiaProfessorScheme()?.also { pending.push(it) }
                it.convAcademiaUserScheme()?.also { pending.push(it) }
                it.convAcademiaBooksScheme()?.also { pending.push(it) }
            }
        }

        intent.getParcelableExtra<PushNotification>(Constants.NOTIFICATION_MODEL_KEY)?.also { notification ->
            if (!notification.uri.isNullOrEmpty()) {
                trackerFacade.send(TapNotification.from(notification))
                Uri.parse(notification.uri).also { uri ->
                    if (uri.isAcademia) {
                        pending.push(uri)
                    }
                }
            }
        }
    }

    override fun checkUserLifecycle() {
        // The first matching branch wins, so reordering these checks changes which screen a user
        // lands on, for example a missing credential always goes to welcome even if the token is
        // set.
        if (manager.credential.isEmpty()) {
            // Resets the data-clear flag so the wipe branch below is not taken on a later launch.
            kvs.userDomestic.setNeedDataClear(false)
            view.gotoWelcome()
        } else if (kvs.userDomestic.incompleteAccountRegister) {
            getRegisteredProfile { view.gotoRegisterProfile(it) }
        } else if (manager.token.isEmpty()) {
            kvs.userDomestic.setNeedDataClear(false)
            getSelfInfo { view.gotoLogin(it) }
        } else if (kvs.userDomestic.getNeedDataClear(true)) {
            // Local user data and crypt state are reset before the fresh self-info fetch and
            // login.
            userFacade.destroy()
            crypt.reset()
            getSelfInfo { view.gotoLogin(it) }
        } else if (context.isOnline()) {
            getSelfInfo { view.gotoTop(it) }
        } else {
            view.gotoTop(User.empty())
        }
    }

    /**
     * On error the throwable is mapped through the JSON parser to an HTTP error for the view, and
     * the callback is not invoked.
     */
    private fun getSelfInfo(callback: (user: User) -> Unit) {
        npUserFacade.get()
            .bindToLifecycle(this)
            .subscribeBy(
                onSuccess = { user -> callback(user) },
                onError = { t -> view.onFailed(t.toHttpError(parser)) }
            )
    }

    /**
     * Used only while account registration is incomplete; failures are reported the same way as in
     * getSelfInfo.
     */
    private fun getRegisteredProfile(callback: (NPRegisterProfile) -> Unit) {
        npUserFacade.getRegisterProfile()
            .bindToLifecycle(this)
            .subscribeBy(
                onSuccess = { profile -> callback(profile) },
                onError = { t -> view.onFailed(t.toHttpError(parser)) }
            )
    }
}
