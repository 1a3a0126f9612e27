/*
 * Shows the login screen: the fragment wires the social, mail and registration buttons to their
 * activities, renders a clickable agreement text and implements the view callbacks that a
 * LoginPresenter drives. The presenter is built in onViewCreated before any UI wiring, and
 * activity results are forwarded to it, so it must exist before a result can arrive. Failures
 * split on status: not-found shows a fixed login error, anything else goes through the shared
 * error delegate. Success either opens the top screen with a fade or opens a registration screen
 * and finishes the host activity.
 */
package com.mellatro.academia.ui.login

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LifecycleRegistry

import com.mellatro.academia.R
import com.mellatro.academia.extension.createClickableSpan
import com.mellatro.academia.extension.gone
import com.mellatro.academia.extension.inflate
import com.mellatro.academia.extension.setClickableSpan
import com.mellatro.academia.extension.setOnNotTwiceClickListener
import com.mellatro.academia.extension.show
import com.mellatro.academia.extension.showError
import com.mellatro.academia.io.http.HttpStatus
import com.mellatro.academia.model.HttpErrorResponse
import com.mellatro.academia.model.NPRegisterProfile
import com.mellatro.academia.model.User
import com.mellatro.academia.ui.common.error.ErrorHandler
import com.mellatro.academia.ui.common.error.ErrorHandlerDelegate
import com.mellatro.academia.ui.registration.RegistrationActivity
import com.mellatro.academia.ui.registration.RegistrationByMailActivity
import com.mellatro.academia.ui.registration.RegistrationNameActivity
import com.mellatro.academia.ui.top.TopActivity
import com.mellatro.academia.util.observer.bus.RxBus
import com.mellatro.academia.util.observer.event.WebViewEvent
import com.trello.rxlifecycle3.components.support.RxFragment

import kotlinx.android.synthetic.main.fragment_login.*

import onactivityresult.ActivityResult

import org.kodein.di.Kodein
import org.kodein.di.android.support.closestKodein
import org.kodein.di.generic.instance

class LoginFragment : RxFragment(), ErrorHandler, LoginContract.View {

    override val kodein: Kodein by closestKodein()

    /**
     * Resolved through the Kodein container from closestKodein on first use, and used only to post
     * web view events.
     */
    private val bus: RxBus by instance()

    /**
     * Assigned only in initPresenter; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var presenter: LoginPresenter

    private lateinit var registry: LifecycleRegistry

    /**
     * Every showError call on this fragment is forwarded here.
     */
    private val errorHandlerDelegate: ErrorHandler = ErrorHandlerDelegate()

    // Lifecycle registry is created lazily on first access
    override fun getLifecycle(): LifecycleRegistry {
        if (!::registry.isInitialized) {
            // The cast throws ClassCastException if the superclass ever returns a different
            // Lifecycle type.
            registry = super.getLifecycle() as LifecycleRegistry
        }
        return registry
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // With a null container this returns null, and no view is created.
        return container?.inflate(R.layout.fragment_login)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The presenter is created first so that callbacks wired in initUIComponents and forwarded
        // results always find it set.
        initPresenter()
        initUIComponents()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Hands the request code, result code and intent to the presenter through ActivityResult.
        ActivityResult.onResult(requestCode, resultCode, data).into(presenter)
    }

    override fun showProgress() {
        // The view is looked up on each call; requireView throws if the fragment's view is gone.
        requireView().findViewById<ProgressBar>(R.id.progress).show()
    }

    override fun hideProgress() {
        requireView().findViewById<ProgressBar>(R.id.progress).gone()
    }

    override fun onBackPressed() {
        requireActivity().onBackPressed()
    }

    override fun onFailed(error: HttpErrorResponse) {
        // For example, a 404 shows the fixed login_error text on the container, while a 500 goes
        // to the delegate, whose callback reveals genericError and sets emptyTitle to the string
        // it is given.
        if (error.status != HttpStatus.NOT_FOUND.code) {
            showError(requireView().findViewById<ConstraintLayout>(R.id.container), error,
                {
                    requireView().findViewById<ConstraintLayout>(R.id.genericError).show()
                    requireView().findViewById<TextView>(R.id.emptyTitle).text = it
                })
        } else {
            requireView().findViewById<ConstraintLayout>(R.id.container)
                    .showError(getString(R.string.login_error))
        }
    }

    override fun gotoNext(user: User) {
        TopActivity.start(this, user, true)
        // Unlike the registration paths, the host activity is not finished here.
        requireActivity().overridePendingTransition(R.anim.fade_in, R.anim.none)
    }

    override fun gotoRegisterMail(user: User) {
        RegistrationByMailActivity.start(this, user)
        // Finishing removes the login screen, so back navigation does not return to it.
        requireActivity().finish()
    }

    override fun gotoRegisterProfile(registeredProfile: NPRegisterProfile) {
        RegistrationNameActivity.start(this, registeredProfile)
        requireActivity().finish()
    }

    private fun initPresenter() {
        presenter = LoginPresenter(this)
    }

    private fun initUIComponents() {
        twLogin.setOnNotTwiceClickListener {
            TwitterActivity.start(this)
        }
        fbLogin.setOnNotTwiceClickListener {
            FacebookActivity.start(this)
        }
        mailLogin.setOnNotTwiceClickListener {
            MailLoginActivity.start(this)
        }
        register.setOnNotTwiceClickListener {
            RegistrationActivity.start(this)
        }
        // The span is built from the combined terms text and the agreement_links array, and each
        // click passes the clicked view to handleClick.
        agreement.setClickableSpan(
            agreement.createClickableSpan(
                getString(R.string.term_of_service_and_policy),
                resources.getStringArray(R.array.agreement_links),
                R.color.acTextColorSub
            ) { handleClick(it) }
        )

        toolbar.showBackButton {
            activity?.onBackPressed()
        }
        toolbar.setTitle(getString(R.string.login_button))
    }

    private fun handleClick(target: View?) {
        // A missing or non-String tag casts to null, so neither branch matches and nothing is
        // sent; matching is against localized strings.
        when (target?.getTag(R.id.academia_view_tag_data) as? String) {
            getString(R.string.term_of_service) -> {
                bus.send(WebViewEvent(Uri.parse("https://company.example/policy/user-agreement-ja/")))
            }
            getString(R.string.personal_protection_policy) -> {
                bus.send(WebViewEvent(Uri.parse("https://company.example/policy/privacy-policy-ja/")))
            }
        }
    }

    override fun showError(
        view: View,
        error: HttpErrorResponse,
        func: ((String) -> Unit)?,
        retryCallback: (() -> Unit)?
    ) {
        errorHandlerDelegate.showError(view, error, func, retryCallback)
    }

    companion object {
        /**
         * Takes no arguments, so the fragment needs no bundle.
         */
        fun create(): LoginFragment {
            return LoginFragment()
        }
    }
}
