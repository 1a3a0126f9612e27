/*
 * Drives sign-in and social sign-up. Twitter or Facebook tokens arriving as activity results go to
 * a sign-up call, and its result then feeds the same login path as a typed username and password.
 * Every stream is bound to this presenter's lifecycle, and every failure is converted by
 * toHttpError with the injected parser and sent to view.onFailed.
 */
package com.mellatro.academia.ui.registration

import com.facebook.AccessToken
import com.mellatro.academia.extension.toHttpError
import com.mellatro.academia.extension.withProgress
import com.mellatro.academia.usecase.NPTokenFacade
import com.mellatro.academia.usecase.NPUserFacade
import com.mellatro.academia.util.json.JsonParser
import com.mellatro.academia.util.observer.RxLifecycleObserver
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import io.reactivex.rxkotlin.subscribeBy
import org.kodein.di.Kodein
import org.kodein.di.generic.instance

class RegistrationPresenter(
    private val view: RegistrationContract.View
) : RxLifecycleObserver(), RegistrationContract.Presenter {

    override val kodein: Kodein = view.kodein

    private val npUserFacade: NPUserFacade by instance()
    private val tokenFacade: NPTokenFacade by instance()
    private val parser: JsonParser by instance()

    override fun loginNP(userName: String, password: String) {
        npUserFacade.authenticate(userName, password)
            .bindToLifecycle(this)
            .withProgress(view)
            .flatMap {
                // Runs only after authentication succeeds. Once the token update completes, the
                // authenticate result is re-emitted, so gotoNext waits for the update, and an
                // update failure ends in onFailed instead.
                tokenFacade.update()
                        .toSingleDefault(it)
                        .bindToLifecycle(this)
            }
            .subscribeBy(
                onError = { view.onFailed(it.toHttpError(parser)) },
                onSuccess = { view.gotoNext(it) }
            )
    }

    /**
     * Public because RegistrationPresenter$$OnActivityResult calls it for an OK Twitter result.
     */
    fun onTwitterAuthResult(token: String, secret: String) {
        twitterSignUp(token, secret)
    }

    fun onFbAuthResult(token: AccessToken) {
        fbSignUp(token.token)
    }

    /**
     * The sign-up result's token is passed as loginNP's password argument.
     */
    private fun twitterSignUp(accessToken: String, secret: String) {
        npUserFacade.twitterSignUp(accessToken, secret)
            .bindToLifecycle(this)
            .withProgress(view)
            .subscribeBy(
                onError = { view.onFailed(it.toHttpError(parser)) },
                onSuccess = { loginNP(it.username, it.token) }

            )
    }

    private fun fbSignUp(accessToken: String) {
        npUserFacade.fbSignUp(accessToken)
            .bindToLifecycle(this)
            .withProgress(view)
            .subscribeBy(
                onError = { view.onFailed(it.toHttpError(parser)) },
                onSuccess = { loginNP(it.username, it.token) }

            )
    }
}
