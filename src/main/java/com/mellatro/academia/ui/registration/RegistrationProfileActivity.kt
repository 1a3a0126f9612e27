/*
 * Hosts the profile registration step. It receives an NPRegisterProfile through an intent extra,
 * keeps it in Pikkel-saved state across recreation, and hands it to a RegistrationProfileFragment
 * added on first creation. Back presses are forwarded to that fragment rather than handled by the
 * activity.
 */
package com.mellatro.academia.ui.registration

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.github.yamamotoj.pikkel.Pikkel
import com.github.yamamotoj.pikkel.PikkelDelegate
import com.mellatro.academia.R
import com.mellatro.academia.extension.start
import com.mellatro.academia.model.NPRegisterProfile
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity
import io.github.inflationx.viewpump.ViewPumpContextWrapper

class RegistrationProfileActivity: RxAppCompatActivity(), Pikkel by PikkelDelegate() {

    companion object {
        private const val KEY_REGISTER_PROFILE = "register_profile"

        fun start(activity: Activity, registeredProfile: NPRegisterProfile) {
            val intent = Intent(activity.applicationContext, RegistrationProfileActivity::class.java)
                .putExtra(KEY_REGISTER_PROFILE, registeredProfile)
            intent.start(activity)
        }
        
        fun start(fragment: Fragment, registeredProfile: NPRegisterProfile) {
            val intent = Intent(fragment.requireContext(), RegistrationProfileActivity::class.java)
                .putExtra(KEY_REGISTER_PROFILE, registeredProfile)
            intent.start(fragment)
        }
    }

    /**
     * Pikkel state property: saveInstanceState in onSaveInstanceState writes it, and
     * restoreInstanceState in onCreate reads it back.
     */
    private var profile: NPRegisterProfile by state(NPRegisterProfile.empty())

    override fun attachBaseContext(newBase: Context?) {
        // A null base context is passed through unwrapped.
        super.attachBaseContext(newBase?.let { ViewPumpContextWrapper.wrap(it) } ?: newBase)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_registration_profile)

        // Must run before initArguments. On recreation the saved profile is restored here and
        // initArguments leaves it alone, so the intent extra never overwrites it.
        restoreInstanceState(savedInstanceState)
        initArguments(savedInstanceState)

        // The fragment manager restores its fragments after recreation, so adding here again would
        // stack a second fragment.
        if (savedInstanceState == null) initUIComponents()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveInstanceState(outState)
    }

    override fun onBackPressed() {
        // super is not called, so with no RegistrationProfileFragment attached, back does nothing.
        supportFragmentManager.fragments.forEach { (it as? RegistrationProfileFragment)?.onBackPressed() }
    }

    private fun initArguments(savedInstanceState: Bundle?) {
        if (savedInstanceState == null) {
            profile = intent?.getParcelableExtra(KEY_REGISTER_PROFILE) ?: NPRegisterProfile.empty()
        }
    }

    private fun initUIComponents() {
        supportFragmentManager.beginTransaction()
            .add(R.id.container,
                RegistrationProfileFragment.create(profile)
            )
            .commitNow()
    }

}
