/*
 * Runs the mail-and-password login screen. It attaches click handlers to the fragment's views when
 * constructed, authenticates, refreshes the token and then passes the user to the view or reports
 * the error. Dependencies come from the Kodein container resolved through the fragment. Link taps
 * become web-view events on the bus, and each login attempt and screen display is sent to the
 * tracker.
 */
package com.mellatro.academia.ui.login

import android.content.Context
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.mellatro.academia.R
import com.mellatro.academia.extension.createClickableSpan
import com.mellatro.academia.extension.hideKeyboard
import com.mellatro.academia.extension.setClickableSpan
import com.mellatro.academia.extension.setOnNotTwiceClickListener
import com.mellatro.academia.extension.toHttpError
import com.mellatro.academia.extension.withProgress
import com.mellatro.academia.usecase.NPTokenFacade
import com.mellatro.academia.usecase.NPUserFacade
import com.mellatro.academia.usecase.TrackerFacade
import com.mellatro.academia.util.json.JsonParser
import com.mellatro.academia.util.observer.bus.RxBus
import com.mellatro.academia.util.observer.event.WebViewEvent
import com.mellatro.academia.util.tracking.log.Browse
import com.mellatro.academia.util.tracking.log.TapButton
import com.mellatro.academia.util.tracking.log.param.ButtonLabel
import com.mellatro.academia.util.tracking.log.param.Display
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import io.reactivex.rxkotlin.subscribeBy
import org.kodein.di.Kodein
import org.kodein.di.android.support.kodein
import org.kodein.di.generic.instance

/**
 * The fragment serves as the view, as the lifecycle owner for subscriptions and as the Kodein
 * source.
 */
class MailLoginPresenter(
    private val view: MailLoginFragment
) : MailLoginContract.Presenter {
    override val kodein: Kodein by kodein(view)
    private val npUserFacade: NPUserFacade by instance()
    private val tokenFacade: NPTokenFacade by instance()
    private val trackerFacade: TrackerFacade by instance()
    private val context: Context by instance()
    private val bus: RxBus by instance()
    private val parser: JsonParser by instance()

    /**
     * requireView throws if the fragment's view does not exist yet, so the presenter must be built
     * after the view is created.
     */
    init {
        view.requireView().findViewById<TextView>(R.id.forgetPassword).setOnNotTwiceClickListener {
            bus.send(WebViewEvent(Uri.parse("https://app.example/forgotpassword")))
        }

        // Both fields are read when the button is tapped, so the current text is passed even if it
        // is empty.
        view.requireView().findViewById<Button>(R.id.loginButton).setOnNotTwiceClickListener {
            view.activity?.hideKeyboard()
            loginNP(
                view.requireView().findViewById<EditText>(R.id.mailAddressEdit).text.toString(),
                view.requireView().findViewById<EditText>(R.id.passwordEdit).text.toString()
            )
        }
    }

    /**
     * The token update starts only after authentication succeeds, and toSingleDefault re-emits the
     * authenticated user so onSuccess receives it. A failure in either step goes to onError, which
     * converts it with the JSON parser and logs a failed attempt.
     */
    override fun loginNP(userName: String, password: String) {
        npUserFacade.authenticate(userName, password)
            .bindToLifecycle(view)
            .withProgress(view)
            .flatMap { user ->
                tokenFacade.update()
                    .toSingleDefault(user)
                    .bindToLifecycle(view)
            }
            .subscribeBy(
                onError = {
                    view.onFailed(it.toHttpError(parser))
                    sendLoginLog(false)
                },
                onSuccess = {
                    view.gotoNext(it)
                    sendLoginLog(true)
                }
            )
    }

    /**
     * The span text comes from the terms string and the targets from the agreement_links array.
     * Each tap passes the tapped view to handleClick.
     */
    override fun createSpannable() {
        view.requireView().findViewById<TextView>(R.id.agreement).setClickableSpan(
            view.requireView().findViewById<TextView>(R.id.agreement).createClickableSpan(context.getString(R.string.term_of_service_and_policy),
                context.resources.getStringArray(R.array.agreement_links), R.color.acTextColorSub) { handleClick(it) }
        )

        trackerFacade.send(Browse(Display.MAIL_LOGIN))
    }

    /**
     * These lifecycle hooks do nothing, and subscriptions end through bindToLifecycle instead.
     */
    override fun onPause() {
    }

    override fun onResume() {
    }

    override fun onDestroy() {
    }

    /**
     * A null target, a missing or non-String tag, or any other tag value matches neither branch
     * and sends no event.
     */
    private fun handleClick(target: View?) {
        when (target?.getTag(R.id.academia_view_tag_data) as? String) {
            context.getString(R.string.term_of_service) -> bus.send(WebViewEvent(Uri.parse("https://app.example/policy/user-agreement-ja/")))
            context.getString(R.string.personal_protection_policy) -> bus.send(WebViewEvent(Uri.parse("https://app.example/policy/privacy-policy-ja/")))
        }
    }

    /**
     * The outcome is logged as the text "true" or "false" in the last TapButton argument.
     */
    private fun sendLoginLog(success: Boolean) {
        trackerFacade.send(TapButton(Display.MAIL_LOGIN, ButtonLabel.LOGIN, null, success.toString()))
    }
}
