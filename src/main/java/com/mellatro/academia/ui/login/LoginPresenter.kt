/*
 * Drives login for the login screen: it signs in with a user name and password, or first exchanges
 * a Twitter or Facebook token for credentials and then runs that same sign-in. A successful
 * sign-in also refreshes the token before the view is told where to go next. Each request is bound
 * to this observer's lifecycle, and failures are turned into HTTP errors for view.onFailed.
 */
package com.mellatro.academia.ui.login

import com.facebook.AccessToken
import com.mellatro.academia.extension.toHttpError
import com.mellatro.academia.extension.withProgress
import com.mellatro.academia.model.NPRegisterProfile
import com.mellatro.academia.model.User
import com.mellatro.academia.usecase.NPTokenFacade
import com.mellatro.academia.usecase.NPUserFacade
import com.mellatro.academia.util.json.JsonParser
import com.mellatro.academia.util.observer.RxLifecycleObserver
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import io.reactivex.Single
import io.reactivex.functions.BiFunction
import io.reactivex.rxkotlin.subscribeBy
import kotlin.Pair
import org.kodein.di.Kodein
import org.kodein.di.generic.instance

class LoginPresenter(private val view: LoginContract.View) : RxLifecycleObserver(),
    LoginContract.Presenter {

    /**
     * The facades and parser below are resolved from the view's container on first use.
     */
    override val kodein: Kodein = view.kodein

    private val npUserFacade: NPUserFacade by instance()
    private val tokenFacade: NPTokenFacade by instance()
    private val parser: JsonParser by instance()

    override fun loginNP(userName: String, password: String) {
        // zip starts authenticate and getRegisterProfile together and emits only once both
        // succeed, so an error from either fails the whole chain.
        Single.zip(
            npUserFacade.authenticate(userName, password),
            npUserFacade.getRegisterProfile(),
            BiFunction<User, NPRegisterProfile, Pair<User, NPRegisterProfile>> { user, registerProfile -> Pair(user, registerProfile) }
        )
            .bindToLifecycle(this)
            .flatMap {
                // The pair is passed on only after the token update completes, so a failed update
                // also lands in onError.
                tokenFacade.update()
                    .toSingleDefault(it)
                    .bindToLifecycle(this)
            }
            .subscribeBy(
                onError = {
                    view.onFailed(it.toHttpError(parser))
                },
                onSuccess = {
                    if (it.first.mailAddress.isNullOrEmpty()) {
                        // A missing mail address is checked before a missing first name: with
                        // mailAddress "" and firstName null, the user goes to mail registration.
                        view.gotoRegisterMail(it.first)
                    } else if (it.second.firstName.isNullOrEmpty()) {
                        view.gotoRegisterProfile(it.second)
                    } else {
                        view.gotoNext(it.first)
                    }
                }
            )
    }

    fun onTwitterAuthResult(token: String, secret: String) {
        twitterLogin(token, secret)
    }

    fun onFbAuthResult(token: AccessToken) {
        fbLogin(token.token)
    }

    /**
     * The social login's user name and token are fed to loginNP as its credentials.
     */
    private fun twitterLogin(accessToken: String, secret: String) {
        npUserFacade.twitterLogin(accessToken, secret)
            .bindToLifecycle(this)
            .withProgress(view)
            .subscribeBy(
                onError = { view.onFailed(it.toHttpError(parser)) },
                onSuccess = { loginNP(it.username, it.token) }
            )
    }

    private fun fbLogin(accessToken: String) {
        npUserFacade.fbLogin(accessToken)
            .bindToLifecycle(this)
            .withProgress(view)
            .subscribeBy(
                onError = { view.onFailed(it.toHttpError(parser)) },
                onSuccess = { loginNP(it.username, it.token) }
            )
    }
}
