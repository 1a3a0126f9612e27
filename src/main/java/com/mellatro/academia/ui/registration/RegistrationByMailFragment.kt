/*
 * Runs the mail-and-password registration step. It takes a User from the fragment arguments on
 * first creation and keeps it in saved state afterwards. onViewCreated restores state, reads
 * arguments, builds the presenter and then wires the views. The button sends the typed mail,
 * password and user to the presenter. The View callbacks then either authenticate with the same
 * fields, open the name step with the registered profile, or show an error.
 */
package com.mellatro.academia.ui.registration

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleRegistry

import com.github.yamamotoj.pikkel.Pikkel
import com.github.yamamotoj.pikkel.PikkelDelegate
import com.mellatro.academia.R
import com.mellatro.academia.extension.gone
import com.mellatro.academia.extension.hideKeyboard
import com.mellatro.academia.extension.inflate
import com.mellatro.academia.extension.setOnNotTwiceClickListener
import com.mellatro.academia.extension.show
import com.mellatro.academia.extension.showError
import com.mellatro.academia.model.ErrorResponse
import com.mellatro.academia.model.HttpErrorResponse
import com.mellatro.academia.model.NPRegisterProfile
import com.mellatro.academia.model.User
import com.mellatro.academia.ui.common.error.ErrorHandler
import com.mellatro.academia.ui.common.error.ErrorHandlerDelegate
import com.trello.rxlifecycle3.components.support.RxFragment

import kotlinx.android.synthetic.main.fragment_registration_by_mail.*

import org.kodein.di.android.support.kodein

class RegistrationByMailFragment : RxFragment(), ErrorHandler by ErrorHandlerDelegate(),
        Pikkel by PikkelDelegate(), RegistrationByMailContent.View {

    companion object {
        /**
         * Bundle key shared by create, which writes the user, and initArguments, which reads it
         * back.
         */
        private const val KEY_USER = "user"

        fun create(user: User): RegistrationByMailFragment {
            val fragment = RegistrationByMailFragment()
            val args = Bundle()
            args.putParcelable(KEY_USER, user)
            fragment.arguments = args

            return fragment
        }
    }

    /**
     * Pikkel-backed property: saveInstanceState writes it and restoreInstanceState reads it back.
     * It starts as User.empty().
     */
    private var user by state(User.empty())

    private lateinit var presenter: RegistrationByMailContent.Presenter

    private lateinit var registry: LifecycleRegistry

    override val kodein by kodein()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            container?.inflate(R.layout.fragment_registration_by_mail)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must run before initArguments. On recreation initArguments returns early, so the
        // restored user is kept rather than replaced by the arguments.
        restoreInstanceState(savedInstanceState)
        initArguments(savedInstanceState)
        // The presenter must exist before the click listener added in initUIComponents can fire,
        // because it is lateinit.
        initPresenter()
        initUIComponents()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveInstanceState(outState)
    }

    // Created on first access
    override fun getLifecycle(): LifecycleRegistry {
        // Caches the superclass lifecycle on first call so that later calls return the same
        // instance.
        if (!::registry.isInitialized) {
            registry = super.getLifecycle() as LifecycleRegistry
        }
        return registry
    }

    override fun bindLifecycle(observer: LifecycleObserver) {
        // Lets an observer follow this fragment's lifecycle through the cached registry.
        lifecycle.addObserver(observer)
    }

    private fun initArguments(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) return

        // Missing arguments or a missing key fall back to User.empty().
        user = arguments?.getParcelable(KEY_USER) ?: User.empty()
    }

    private fun initUIComponents() {
        toolbar.setTitle(getString(R.string.registration_step_1))
        toolbar.showBackButton { requireActivity().onBackPressed() }

        // The mail field is prefilled only for a non-empty user.
        if (!user.isEmpty()) {
            mailAddressEdit.setText(user.mailAddress)
        }

        registrationButton.setOnNotTwiceClickListener {
            // The keyboard is hidden before the request so it does not cover any error view that
            // follows.
            requireActivity().hideKeyboard()

            presenter.doRegistration(mailAddressEdit.text.toString(), passwordEdit.text.toString(), user)
        }
    }

    private fun initPresenter() {
        presenter = RegistrationByMailPresenter(this)
    }

    override fun hideProgress() {
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onComplete(registeredProfile: NPRegisterProfile) {
        RegistrationNameActivity.start(this, registeredProfile)
    }

    override fun onComplete() {
        // The success callback without a profile chains into authentication, reading the current
        // field text again.
        presenter.authenticate(mailAddressEdit.text.toString(), passwordEdit.text.toString())
    }

    override fun onFailed(error: HttpErrorResponse) {
        // The lambda receives a message string. It shows the generic error view with that text and
        // hides the registration button.
        showError(container, error, {
            genericError.show()
            emptyTitle.text = it
            registrationButton.gone()
        })
    }

    override fun onFailed(error: ErrorResponse) {
        // Non-HTTP errors are shown on the container itself.
        container.showError(error)
    }

    override fun showProgress() {
    }

}
