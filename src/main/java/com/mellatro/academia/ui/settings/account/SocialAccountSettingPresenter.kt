/*
 * Presenter for the social account settings screen: it loads the current link status, decides
 * whether a toggle tap opens a confirmation dialog or a connect flow, and runs connect and
 * disconnect calls through NPUserFacade. Each network call is bound to this observer's lifecycle,
 * wrapped in the view's progress display, and sends any failure to view.onFailed after converting
 * it with the injected JsonParser. Successful connects and disconnects report the new state
 * through view.updateSocialStatus. Auth tokens come back through onTwitterAuthResult and
 * onFbAuthResult, which the companion activity-result handler calls.
 */
package com.mellatro.academia.ui.settings.account

import com.facebook.AccessToken
import com.mellatro.academia.extension.toHttpError
import com.mellatro.academia.extension.withProgress
import com.mellatro.academia.params.SocialAccountType
import com.mellatro.academia.usecase.NPUserFacade
import com.mellatro.academia.util.json.JsonParser
import com.mellatro.academia.util.observer.RxLifecycleObserver
import com.mellatro.academia.util.user.AcademiaUserManager
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import io.reactivex.rxkotlin.subscribeBy
import org.kodein.di.Kodein
import org.kodein.di.generic.instance

class SocialAccountSettingPresenter(
        val view: SocialAccountSettingContract.View
) : RxLifecycleObserver(), SocialAccountSettingContract.Presenter {

    /**
     * The injected fields below resolve from the view's container through by instance(), so the
     * view must supply a usable kodein before any method here reads them.
     */
    override val kodein: Kodein = view.kodein
    private val npUserFacade: NPUserFacade by instance()
    private val manager: AcademiaUserManager by instance()
    private val parser: JsonParser by instance()

    init {
        // Registers this presenter with the view, which the bindToLifecycle calls below rely on
        // for their lifecycle events.
        view.bindLifecycle(this)
    }

    /**
     * The returned status object is passed unchanged to view.onGetSocialAccountStatus.
     */
    override fun getSocialAccountStatus() {
        npUserFacade.getSocialStatus()
                .bindToLifecycle(this)
                .withProgress(view)
                .subscribeBy(
                        onError = { view.onFailed(it.toHttpError(parser)) },
                        onSuccess = view::onGetSocialAccountStatus
                )
    }

    /**
     * connected is the current state, so true means the tap asks to unlink and shows a
     * confirmation, while false starts the Twitter login on the view.
     */
    override fun toggleTwitterConnection(connected: Boolean) {
        if (connected) {
            // 連携解除の場合はモーダルを挟む
            view.showDisConnectConfirm(SocialAccountType.TWITTER)
        } else {
            view.connectTwitter()
        }
    }

    /**
     * An unlink tap shows one of two dialogs, picked by manager.self.isNameVerified, and a link
     * tap starts the Facebook login on the view.
     */
    override fun toggleFacebookConnection(connected: Boolean) {
        if (connected) {
            // 連携解除の場合は本名獲得済かでモーダルが異なる
            if (manager.self.isNameVerified) {
                view.showRealNameRegisterdConfirm()
            } else {
                view.showDisConnectConfirm(SocialAccountType.FACEBOOK)
            }
        } else {
            view.connectFacebook()
        }
    }

    /**
     * Receives the token and secret once the Twitter login returns RESULT_OK.
     */
    fun onTwitterAuthResult(token: String, secret: String) {
        connectTwitter(token, secret)
    }

    /**
     * Only the token string of the AccessToken is sent on to the server call.
     */
    fun onFbAuthResult(token: AccessToken) {
        connectFacebook(token.token)
    }

    /**
     * Completion sets the Twitter toggle to false on the view; an error leaves the displayed state
     * as it was.
     */
    override fun disConnectTwitter() {
        npUserFacade.twitterDisconnect()
                .bindToLifecycle(this)
                .withProgress(view)
                .subscribeBy(
                        onError = { view.onFailed(it.toHttpError(parser)) },
                        onComplete = { view.updateSocialStatus(SocialAccountType.TWITTER, false) }
                )
    }

    override fun disConnectFacebook() {
        npUserFacade.fbDisconnect()
                .bindToLifecycle(this)
                .withProgress(view)
                .subscribeBy(
                        onError = { view.onFailed(it.toHttpError(parser)) },
                        onComplete = { view.updateSocialStatus(SocialAccountType.FACEBOOK, false) }
                )
    }

    /**
     * The view shows Twitter as linked only after the server call completes.
     */
    private fun connectTwitter(accessToken: String, secret: String) {
        npUserFacade.twitterConnect(accessToken, secret)
                .bindToLifecycle(this)
                .withProgress(view)
                .subscribeBy(
                        onError = { view.onFailed(it.toHttpError(parser)) },
                        onComplete = { view.updateSocialStatus(SocialAccountType.TWITTER, true) }
                )
    }

    private fun connectFacebook(accessToken: String) {
        npUserFacade.fbConnect(accessToken)
                .bindToLifecycle(this)
                .withProgress(view)
                .subscribeBy(
                        onError = { view.onFailed(it.toHttpError(parser)) },
                        onComplete = { view.updateSocialStatus(SocialAccountType.FACEBOOK, true) }
                )
    }
}
