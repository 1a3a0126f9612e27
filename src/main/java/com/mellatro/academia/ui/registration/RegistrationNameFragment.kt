/*
 * Runs the name-entry step of registration: it collects first name, last name, gender and birth
 * year/month into a profile and passes that profile to the next screen. The profile comes in
 * through arguments set by create, is kept across recreation by the Pikkel state delegate, and is
 * filled in by click and dialog callbacks. onViewCreated fixes the order: restore state, read
 * arguments, build the presenter, wire the widgets, then start registration.
 */
package com.mellatro.academia.ui.registration

import android.app.DatePickerDialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleRegistry

import com.github.yamamotoj.pikkel.Pikkel
import com.github.yamamotoj.pikkel.PikkelDelegate
import com.mellatro.academia.R
import com.mellatro.academia.extension.gone
import com.mellatro.academia.extension.inflate
import com.mellatro.academia.extension.setOnNotTwiceClickListener
import com.mellatro.academia.extension.show
import com.mellatro.academia.extension.showSingleSelectCheckDialogByStringArray
import com.mellatro.academia.model.NPRegisterProfile
import com.mellatro.academia.ui.common.widget.YearMonthPickerDialog
import com.trello.rxlifecycle3.components.support.RxFragment

import kotlinx.android.synthetic.main.fragment_registration_name.*

import org.kodein.di.Kodein
import org.kodein.di.android.support.kodein

class RegistrationNameFragment : RxFragment(), Pikkel by PikkelDelegate(), RegistrationNameContract.View, TextWatcher {

    override val kodein: Kodein by kodein()

    private lateinit var presenter: RegistrationNameContract.Presenter

    private lateinit var registry: LifecycleRegistry


    /**
     * The Pikkel state delegate writes this into the bundle in saveInstanceState and reads it back
     * in restoreInstanceState; the empty profile is only the starting value.
     */
    private var profile: NPRegisterProfile by state(NPRegisterProfile.empty())
    /**
     * This index is not saved with the state, so onViewCreated resets it from the profile each
     * time the view is built.
     */
    private var lastGenderPosition: Int = 0
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            container?.inflate(R.layout.fragment_registration_name)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Restoring comes first because initArguments reads the arguments only when no saved state
        // exists, so edits made before recreation are not lost.
        restoreInstanceState(savedInstanceState)
        initArguments(savedInstanceState)
        initPresenter()
        initUIComponents()
        lastGenderPosition = profile.genderPosition
        presenter.startRegistration()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    // The registry is created on first access
    override fun getLifecycle(): LifecycleRegistry {
        if (!::registry.isInitialized) {
            // The fragment's own lifecycle is reused as the registry, so observers added through
            // bindLifecycle follow the fragment's lifecycle events.
            registry = super.getLifecycle() as LifecycleRegistry
        }
        return registry
    }

    override fun bindLifecycle(observer: LifecycleObserver) {
        lifecycle.addObserver(observer)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        saveInstanceState(outState)
    }

    private fun initArguments(savedInstanceState: Bundle?) {
        if (savedInstanceState == null) {
            // If there are no arguments, or no parcel under the key, this falls back to an empty
            // profile.
            profile = arguments?.getParcelable(KEY_REGISTER_PROFILE) ?: NPRegisterProfile.empty()
        }
    }

    private fun initUIComponents() {
        toolbar.setTitle(getString(R.string.registration_step_2))

        nextButton.setOnNotTwiceClickListener {
            // The name fields are copied into the profile only here, on the next tap, and not on
            // each keystroke.
            profile.firstName = firstNameEdit.text.toString()
            profile.lastName = lastNameEdit.text.toString()
            RegistrationProfileActivity.start(this, profile)
        }

        genderLayout.setOnNotTwiceClickListener {
            // The dialog opens on the last chosen index, and that position then picks the label
            // and value from sexes, so the label array and sexes must share the same order.
            activity?.showSingleSelectCheckDialogByStringArray(profile.genderLabelArray.orEmpty().toTypedArray(), lastGenderPosition) { position ->
                lastGenderPosition = position
                genderText.text = profile.sexes?.get(lastGenderPosition)?.label
                genderText.setTextColor(ContextCompat.getColor(requireContext(), R.color.acTextColorMain))
                profile.sex = profile.sexes?.get(lastGenderPosition)?.value
            }
        }

        birthLayout.setOnNotTwiceClickListener { _ ->
            fragmentManager?.let {
                // If the fragment manager is null, for example while the fragment is detached, the
                // tap does nothing.
                YearMonthPickerDialog.create().showDialog(it, DatePickerDialog.OnDateSetListener { _, year, month, _ ->
                    profile.birthYear = year
                    profile.birthMonth = month
                    birthText.text = "$year/$month"
                    birthText.setTextColor(ContextCompat.getColor(requireContext(), R.color.acTextColorMain))
                })
            }
        }

        firstNameEdit.addTextChangedListener(this)
        lastNameEdit.addTextChangedListener(this)
        // This runs once up front so the button and error labels match the fields before any
        // typing; empty fields on first show leave the button disabled.
        nameValidation()
    }

    private fun initPresenter() {
        presenter = RegistrationNamePresenter(this)
    }

    override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(editable: Editable?) {
        nameValidation()
    }

    /**
     * Next is enabled only when both fields are non-empty. For example, a filled first name with
     * an empty last name shows only the last-name error and greys out the button. Text made only
     * of spaces counts as filled.
     */
    private fun nameValidation() {
        var hasFirstName = false
        var hasLastName = false
        if (firstNameEdit.text.isNullOrEmpty()) {
            firstNameError.show()
            firstNameError.text = getString(R.string.please_input)
        } else {
            firstNameError.gone()
            hasFirstName = true
        }
        if (lastNameEdit.text.isNullOrEmpty()) {
            lastNameError.show()
            lastNameError.text = getString(R.string.please_input)
        } else {
            lastNameError.gone()
            hasLastName = true
        }
        val color = when {
            hasFirstName && hasLastName -> R.color.acTextColorMain
            else -> R.color.acTextColorMainDisabled
        }
        nextButton.setTextColor(ContextCompat.getColor(requireContext(), color))
        nextButton.isEnabled = hasFirstName && hasLastName
    }

    companion object {
        private const val KEY_REGISTER_PROFILE = "register_profile"

        /**
         * The profile is packed into the arguments under the same key that initArguments reads
         * back on a fresh start.
         */
        fun create(registeredProfile: NPRegisterProfile): RegistrationNameFragment {
            return RegistrationNameFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(KEY_REGISTER_PROFILE, registeredProfile)
                }
            }
        }
    }
}
