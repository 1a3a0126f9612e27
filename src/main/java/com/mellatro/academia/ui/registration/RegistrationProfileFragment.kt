/*
 * Collects company and title for a registration profile passed in through create, and hands the
 * profile to a RegistrationProfilePresenter. The profile is Pikkel state and is taken from the
 * arguments only when there is no saved state, so edits survive recreation. The presenter reports
 * back through onComplete, which starts finishRegistration and, once the user loads,
 * gotoTagSelect. On failure it calls onFailed, which swaps the form for an error panel that
 * onBackPressed dismisses.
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
import com.mellatro.academia.extension.inflate
import com.mellatro.academia.extension.setOnNotTwiceClickListener
import com.mellatro.academia.extension.show
import com.mellatro.academia.model.HttpErrorResponse
import com.mellatro.academia.model.NPRegisterProfile
import com.mellatro.academia.model.User
import com.mellatro.academia.ui.common.error.ErrorHandler
import com.mellatro.academia.ui.common.error.ErrorHandlerDelegate
import com.trello.rxlifecycle3.components.support.RxFragment

import kotlinx.android.synthetic.main.fragment_registration_profile.*

import org.kodein.di.Kodein
import org.kodein.di.android.support.kodein

class RegistrationProfileFragment : RxFragment(), ErrorHandler by ErrorHandlerDelegate(),
    RegistrationProfileContract.View, Pikkel by PikkelDelegate() {

    companion object {
        /**
         * Stores the profile as a Parcelable under KEY_REGISTER_PROFILE, and initArguments reads
         * it back on the first view creation.
         */
        fun create(registeredProfile: NPRegisterProfile): RegistrationProfileFragment =
            RegistrationProfileFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(KEY_REGISTER_PROFILE, registeredProfile)
                }
            }

        private const val KEY_REGISTER_PROFILE = "register_profile"
    }

    lateinit private var presenter: RegistrationProfileContract.Presenter

    override val kodein: Kodein by kodein()
    /**
     * saveInstanceState saves this and restoreInstanceState restores it through the Pikkel
     * delegate. It starts as an empty profile until the arguments or saved state replace it.
     */
    private var profile: NPRegisterProfile by state(NPRegisterProfile.empty())

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return container?.inflate(R.layout.fragment_registration_profile)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must run before initArguments: when saved state exists, initArguments leaves profile
        // alone, so the restored value is the one kept.
        restoreInstanceState(savedInstanceState)
        initArguments(savedInstanceState)
        initPresenter()
        initUIComponents()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveInstanceState(outState)
    }

    /**
     * Returns the fragment's own lifecycle, cached in registry. The cast throws ClassCastException
     * if the superclass lifecycle is not a LifecycleRegistry.
     */
    override fun getLifecycle(): LifecycleRegistry {
        // Created on first access
        if (!this::registry.isInitialized) {
            registry = super.getLifecycle() as LifecycleRegistry
        }
        return registry
    }

    private lateinit var registry: LifecycleRegistry

    override fun bindLifecycle(observer: LifecycleObserver) {
        lifecycle.addObserver(observer)
    }

    override fun onComplete() {
        presenter.finishRegistration()
    }

    override fun gotoTagSelect(user: User) {
        RegistrationTagActivity.start(this, user)
    }

    override fun onFailed(error: HttpErrorResponse) {
        showError(
            container, error,
            { showGenericError(it) })
    }

    /**
     * Only dismisses the error panel, and does nothing when the panel is not visible.
     */
    fun onBackPressed() {
        if (genericError.isShown) {
            hideGenericError()
        }
    }

    private fun initArguments(savedInstanceState: Bundle?) {
        if (savedInstanceState == null) {
            // Falls back to an empty profile when there are no arguments or no parcel under the
            // key.
            profile = arguments?.getParcelable(KEY_REGISTER_PROFILE)
                ?: NPRegisterProfile.empty()
        }
    }

    private fun initPresenter() {
        presenter = RegistrationProfilePresenter(this)
    }

    private fun initUIComponents() {
        toolbar.setTitle(getString(R.string.registration_step_3))
        // profile is changed in place: company and title are overwritten on each click, and the
        // other fields keep what came from the arguments or saved state.
        registrationButton.setOnNotTwiceClickListener {
            profile.company = companyEdit.text.toString()
            profile.title = titleEdit.text.toString()
            presenter.doRegistration(profile)
        }
    }

    private fun showGenericError(message: String) {
        emptyTitle.text = message
        genericError.show()
        contentLayout.gone()
    }

    private fun hideGenericError() {
        genericError.gone()
        contentLayout.show()
    }

    override fun showProgress() {}

    override fun hideProgress() {}

}
