/*
 * Runs mail-and-password registration for a view. Input is checked locally first. A user with no
 * account gets a new one. An existing user's account is updated, then that user signs in, the
 * token is refreshed and the registered profile is fetched. Every request is bound to this
 * presenter's lifecycle, and any failure reaches the view through onFailed as an error parsed with
 * the JSON parser.
 */
package com.mellatro.academia.ui.registration

import android.content.Context
import com.mellatro.academia.R
import com.mellatro.academia.extension.isMailAddress
import com.mellatro.academia.extension.isValidPassword
import com.mellatro.academia.extension.toHttpError
import com.mellatro.academia.model.ErrorResponse
import com.mellatro.academia.model.User
import com.mellatro.academia.usecase.NPTokenFacade
import com.mellatro.academia.usecase.NPUserFacade
import com.mellatro.academia.util.json.JsonParser
import com.mellatro.academia.util.observer.RxLifecycleObserver
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import io.reactivex.rxkotlin.subscribeBy
import org.kodein.di.generic.instance

class RegistrationByMailPresenter(private val view: RegistrationByMailContent.View) :
        RxLifecycleObserver(),
        RegistrationByMailContent.Presenter {

    /**
     * The facades, parser and context below are resolved lazily from the view's container, so the
     * view must supply it before any request runs.
     */
    override val kodein = view.kodein

    private val npUserFacade by instance<NPUserFacade>()
    private val tokenFacade by instance<NPTokenFacade>()
    private val parser by instance<JsonParser>()
    private val context by instance<Context>()

    init {
        // bindToLifecycle(this) uses this presenter as its lifecycle source, so it is attached to
        // the view as soon as it is built.
        view.bindLifecycle(this)
    }

    override fun doRegistration(mailAddress: String, password: String, user: User) {
        // && short-circuits: a bad address reports its error and skips the password check, so each
        // call gives the view at most one validation error.
        if (validateMailAddress(mailAddress) && validatePassword(password)) {
            // An empty user has no account, so one is created and the flow ends at a bare
            // onComplete, with no sign-in.
            if (user.isEmpty()) {
                npUserFacade.create(mailAddress, password)
                        .bindToLifecycle(this)
                        .subscribeBy(
                                onError = { view.onFailed(it.toHttpError(parser)) },
                                onComplete = { view.onComplete() })
            } else {
                // The existing uid keeps its identity and gets the credentials; only after this
                // succeeds does sign-in start with the same address and password.
                npUserFacade.update(mailAddress, password, user.uid)
                        .bindToLifecycle(this)
                        .subscribeBy(
                                onError = { view.onFailed(it.toHttpError(parser)) },
                                onComplete = { authenticate(mailAddress, password) })
            }
        }
    }

    override fun authenticate(mailAddress: String, password: String) {
        npUserFacade.authenticate(mailAddress, password)
                .bindToLifecycle(this)
                .flatMap {
                    // The token refresh runs after sign-in and passes the sign-in result on, so a
                    // token failure also ends in onFailed and the profile is fetched only when
                    // both succeed.
                    tokenFacade.update()
                            .toSingleDefault(it)
                            .bindToLifecycle(this)
                }
                .subscribeBy(
                        onError = { view.onFailed(it.toHttpError(parser)) },
                        onSuccess = { getRegisteredProfile() })
    }

    private fun getRegisteredProfile() {
        npUserFacade.getRegisterProfile()
                .bindToLifecycle(this)
                .subscribeBy(
                        onError = { view.onFailed(it.toHttpError(parser)) },
                        onSuccess = { view.onComplete(it) })
    }

    /**
     * Reports a bad address to the view itself and returns the result, so the caller only has to
     * stop on false.
     */
    private fun validateMailAddress(mailAddress: String): Boolean {
        val isValid = mailAddress.isMailAddress()
        if (!isValid) {
            view.onFailed(ErrorResponse(context.getString(R.string.invalid_mail_address_message)))
        }
        return isValid
    }

    private fun validatePassword(password: String): Boolean {
        val isValid = password.isValidPassword()
        if (!isValid) {
            view.onFailed(ErrorResponse(context.getString(R.string.invalid_mail_password_message)))
        }
        return isValid
    }
}
