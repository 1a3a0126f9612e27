/*
 * Shows the registration entry screen, where each button opens the social, mail or login flow and
 * the agreement text links to the policy pages. The presenter is created in onViewCreated;
 * activity results are handed to it, and it calls back into the View methods for progress,
 * failures and moving on. Tapping an agreement link sends a WebViewEvent on the RxBus instead of
 * navigating here. Error display is passed to an ErrorHandlerDelegate held by the fragment.
 */
package com.mellatro.academia.ui.registration

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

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
import com.mellatro.academia.model.User
import com.mellatro.academia.ui.common.error.ErrorHandler
import com.mellatro.academia.ui.common.error.ErrorHandlerDelegate
import com.mellatro.academia.ui.login.FacebookActivity
import com.mellatro.academia.ui.login.LoginActivity
import com.mellatro.academia.ui.login.TwitterActivity
import com.mellatro.academia.util.observer.bus.RxBus
import com.mellatro.academia.util.observer.event.WebViewEvent
import com.trello.rxlifecycle3.components.support.RxFragment

import kotlinx.android.synthetic.main.fragment_registration.*

import onactivityresult.ActivityResult

import org.kodein.di.KodeinContext
import org.kodein.di.KodeinTrigger
import org.kodein.di.android.support.kodein
import org.kodein.di.generic.instance

class RegistrationFragment : RxFragment(), ErrorHandler, RegistrationContract.View {

    private var registry: LifecycleRegistry? = null

    override fun getLifecycle(): LifecycleRegistry {
        // Casts the superclass lifecycle on the first call and caches it, so every later call
        // returns the same registry; the cast throws if super returns another Lifecycle type.
        return registry ?: (super.getLifecycle() as LifecycleRegistry).also { registry = it }
    }

    companion object {

        fun create() = RegistrationFragment()
    }

    private val errorHandlerDelegate = ErrorHandlerDelegate()

    override val kodein by kodein()
    private val bus by instance<RxBus>()
    lateinit var presenter: RegistrationPresenter

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? = container?.inflate(R.layout.fragment_registration)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The presenter must exist before the click handlers run and before onActivityResult,
        // which reads the lateinit presenter and would throw if a result arrived first.
        initPresenter()
        initUIComponents()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Passes every activity result to the presenter through the onactivityresult library; this
        // fragment does no result handling itself.
        ActivityResult.onResult(requestCode, resultCode, data).into(presenter)
    }

    /**
     * View
     */

    override val kodeinContext: KodeinContext<out Any?>
        get() = super<RegistrationContract.View>.kodeinContext

    override val kodeinTrigger: KodeinTrigger?
        get() = super<RegistrationContract.View>.kodeinTrigger

    override fun showProgress() {
        progress.show()
    }

    override fun hideProgress() {
        progress.gone()
    }

    override fun onBackPressed() {
        requireActivity().onBackPressed()
    }

    override fun onFailed(error: HttpErrorResponse) {
        // A 409 conflict gets a fixed existing-account message; any other status goes to the
        // delegate, whose callback reveals genericError and puts the message text into emptyTitle.
        if (error.status == HttpStatus.CONFLICT.code) {
            container.showError(getString(R.string.exist_social_account))
        } else {
            showError(container, error, func = { genericError.show(); emptyTitle.text = it })
        }
    }

    override fun gotoNext(user: User) {
        // The host activity is finished after the mail registration screen starts, so going back
        // does not return to this screen.
        RegistrationByMailActivity.start(this, user)
        requireActivity().finish()
    }

    /**
     * Initialization
     */

    private fun initPresenter() {
        presenter = RegistrationPresenter(this)
    }

    private fun initUIComponents() {
        twRegister.setOnNotTwiceClickListener { TwitterActivity.start(this) }
        fbRegister.setOnNotTwiceClickListener { FacebookActivity.start(this) }
        mailRegister.setOnNotTwiceClickListener { RegistrationByMailActivity.start(this) }
        already.setOnNotTwiceClickListener { LoginActivity.start(this) }

        // The span is built from the full message and the snippet array; a tap on any snippet
        // passes the tapped view to handleClick.
        agreement.setClickableSpan(
                agreement.createClickableSpan(
                        message = getString(R.string.term_of_service_and_policy),
                        snippets = resources.getStringArray(R.array.agreement_links),
                        colorId = R.color.acTextColorSub
                ) { view -> handleClick(target = view) }
        )
        toolbar.apply {
            showBackButton { activity?.onBackPressed() }
            setTitle(this@RegistrationFragment.getString(R.string.registration_title))
        }
    }

    /**
     * Handlers
     */

    private fun handleClick(target: View?) {
        // The safe cast turns a missing or non-String tag into null, which matches neither
        // resource string, so nothing is sent.
        val tag = target?.getTag(R.id.academia_view_tag_data) as? String
        if (tag == getString(R.string.term_of_service)) {
            val uri = Uri.parse("https://www.company.example/policy/user-agreement-ja/")
            // Only the event is posted here; whatever subscribes to WebViewEvent on the bus
            // decides how the page is shown.
            bus.send(WebViewEvent(uri))
        } else if (tag == getString(R.string.personal_protection_policy)) {
            val uri = Uri.parse("https://www.company.example/policy/privacy-policy-ja/")
            bus.send(WebViewEvent(uri))
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Satisfies ErrorHandler by passing every argument straight to the shared delegate.
     */
    override fun showError(view: View, error: HttpErrorResponse, func: ((message: String) -> Unit)?, retryCallback: (() -> Unit)?) {
        errorHandlerDelegate.showError(view, error, func, retryCallback)
    }
}
