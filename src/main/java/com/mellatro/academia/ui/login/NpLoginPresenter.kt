/*
 * Drives the login screen around an optional user: it shows that user's profile, and a tap on the
 * login button fetches the registration profile. From that profile it moves to mail registration,
 * profile registration, or an app token update and then the next screen. Each outcome is logged
 * through the tracker as success or failure. It also turns the agreement text into clickable spans
 * whose taps post web-view events on the bus.
 */
package com.mellatro.academia.ui.login

import android.content.Context
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.mellatro.academia.R
import com.mellatro.academia.extension.createClickableSpan
import com.mellatro.academia.extension.setClickableSpan
import com.mellatro.academia.extension.setOnNotTwiceClickListener
import com.mellatro.academia.extension.toHttpError
import com.mellatro.academia.extension.withProgress
import com.mellatro.academia.model.User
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
import org.kodein.di.android.support.kodein
import org.kodein.di.generic.instance

class NpLoginPresenter(
        private val view: NpLoginFragment,
        private val user: User?
) : NpLoginContract.Presenter {

    /**
     * The DI container comes from the fragment, and every instance-delegated field below is
     * resolved through it.
     */
    override val kodein by kodein(view)
    private val tokenFacade by instance<NPTokenFacade>()
    private val npUserFacade by instance<NPUserFacade>()
    private val trackerFacade by instance<TrackerFacade>()
    private val context by instance<Context>()
    private val bus by instance<RxBus>()
    private val parser by instance<JsonParser>()

    /**
     * requireView throws if the fragment has no view yet, so this presenter must be built after
     * the fragment's view exists.
     */
    init {
        user?.let { view.onShowNPUserProfile(it) }
        // When user is null the button tap does nothing.
        view.requireView().findViewById<Button>(R.id.loginButton).setOnNotTwiceClickListener {
            user?.let { getProfile() }
        }
    }

    override fun getProfile() {
        npUserFacade.getRegisterProfile()
                .bindToLifecycle(view)
                .withProgress(view)
                .subscribeBy(onError = {
                    view.onFailed(it.toHttpError(parser))
                    sendLoginLog(false)
                }, onSuccess = {
                    if (user == null) return@subscribeBy
                    if (it.mailAddress.isNullOrEmpty()) {
                        // Mail address is checked before first name, so a profile lacking both
                        // goes to mail registration first.
                        view.gotoRegisterMail(user)
                    } else if (it.firstName.isNullOrEmpty()) {
                        view.gotoRegisterProfile(it)
                    } else {
                        // Only a profile with both fields set gets here. getAcademiaToken records
                        // its own login log, so this path logs twice in total.
                        getAcademiaToken()
                    }
                    sendLoginLog(true)
                })
    }

    /**
     * A null user skips navigation but still logs success.
     */
    override fun getAcademiaToken() {
        tokenFacade.update()
                .bindToLifecycle(view)
                .withProgress(view)
                .subscribeBy(onError = {
                    view.onFailed(it.toHttpError(parser))
                    sendLoginLog(false)
                }, onComplete = {
                    user?.let { view.gotoNext(it) }
                    sendLoginLog(true)
                })
    }

    override fun createSpannable() {
        val agreement: TextView = view.requireView().findViewById(R.id.agreement)
        // Each link's click is routed to handleClick with the tapped view.
        agreement.setClickableSpan(agreement.createClickableSpan(context.getString(R.string.term_of_service_and_policy),
                context.resources.getStringArray(R.array.agreement_links),
                R.color.acTextColorSub) { handleClick(it) })
        trackerFacade.send(Browse(Display.NP_USER_CONNECT))
    }

    private fun handleClick(target: View?) {
        // The view's tag is compared with the localized link strings. A missing tag, a non-String
        // tag or an unmatched tag sends nothing.
        when (target?.getTag(R.id.academia_view_tag_data) as? String) {
            context.getString(R.string.term_of_service) ->
                bus.send(WebViewEvent(Uri.parse("https://mellatro.com/policy/user-agreement-ja/")))
            context.getString(R.string.personal_protection_policy) ->
                bus.send(WebViewEvent(Uri.parse("https://mellatro.com/policy/privacy-policy-ja/")))
        }
    }

    /**
     * The attribute carries the success flag as "true" or "false".
     */
    private fun sendLoginLog(success: Boolean) =
            trackerFacade.send(TapButton(Display.NP_USER_CONNECT, ButtonLabel.LOGIN, attribute = success.toString()))

    /**
     * These hooks stay empty because the Rx streams above are already tied to the fragment
     * lifecycle by bindToLifecycle.
     */
    override fun onDestroy() {}
    override fun onPause() {}
    override fun onResume() {}
}
