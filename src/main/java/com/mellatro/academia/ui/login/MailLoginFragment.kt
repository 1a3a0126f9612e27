/*
 * Runs the mail login screen as the view half of an MVP pair. onViewCreated builds a
 * MailLoginPresenter around this fragment and asks it to prepare the spannable text. It also sets
 * up the toolbar back button. From then on the presenter drives the screen through the contract
 * callbacks: progress toggles the spinner and the login button, failures go to the delegated error
 * handler, and success opens TopActivity.
 */
package com.mellatro.academia.ui.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.mellatro.academia.R
import com.mellatro.academia.extension.gone
import com.mellatro.academia.extension.inflate
import com.mellatro.academia.extension.show
import com.mellatro.academia.model.HttpErrorResponse
import com.mellatro.academia.model.User
import com.mellatro.academia.ui.common.error.ErrorHandler
import com.mellatro.academia.ui.common.error.ErrorHandlerDelegate
import com.mellatro.academia.ui.common.view.AcToolbar
import com.mellatro.academia.ui.top.TopActivity
import com.trello.rxlifecycle3.components.support.RxFragment

class MailLoginFragment : RxFragment(),
    ErrorHandler by ErrorHandlerDelegate(),
    MailLoginContract.View {

    companion object {
        fun create(): MailLoginFragment = MailLoginFragment()
    }

    lateinit var presenter: MailLoginPresenter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // With a null container this returns null, and the fragment then has no view.
        return container?.inflate(R.layout.fragment_mail_login, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must run before createSpannable, because reading the lateinit presenter earlier throws.
        initPresenter()
        presenter.createSpannable()
        view.findViewById<AcToolbar>(R.id.toolbar).apply {
            showBackButton { activity?.onBackPressed() }
            setTitle(getString(R.string.login_button))
        }

    }

    override fun showProgress() {
        // Keeps the login button disabled while a request is in flight; hideProgress enables it
        // again.
        onUpdateButtonStatus(false)
        requireView().findViewById<ProgressBar>(R.id.progress).show()
    }

    override fun hideProgress() {
        onUpdateButtonStatus(true)
        requireView().findViewById<ProgressBar>(R.id.progress).gone()
    }

    override fun onBackPressed() {
        requireActivity().onBackPressed()
    }

    override fun onFailed(error: HttpErrorResponse) {
        // The delegate decides when to call this lambda, which shows the generic error panel with
        // the message and hides the login button.
        showError(requireView().findViewById<ConstraintLayout>(R.id.container), error, { message ->
            requireView().findViewById<ConstraintLayout>(R.id.genericError).show()
            requireView().findViewById<TextView>(R.id.emptyTitle).text = message
            requireView().findViewById<Button>(R.id.loginButton).gone()
        })
    }

    override fun onUpdateButtonStatus(isEnable: Boolean) {
        requireView().findViewById<Button>(R.id.loginButton).isEnabled = isEnable
    }

    override fun gotoNext(user: User) {
        TopActivity.start(this, user, true)
        // Must follow start so the fade-in applies to that transition.
        requireActivity().overridePendingTransition(R.anim.fade_in, R.anim.none)
    }

    private fun initPresenter() {
        presenter = MailLoginPresenter(this)
    }
}
