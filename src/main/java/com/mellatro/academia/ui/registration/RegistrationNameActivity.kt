/*
 * Hosts the name-entry registration step and receives an NPRegisterProfile through its intent. The
 * profile is a Pikkel state property, so it is written into the saved-instance bundle and read
 * back when the activity is recreated. On first creation the activity fills the container with a
 * RegistrationNameFragment built from the profile.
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

import kotlin.properties.ReadWriteProperty

class RegistrationNameActivity : RxAppCompatActivity(), Pikkel {

    companion object {

        private const val KEY_REGISTER_PROFILE = "register_profile"

        /**
         * Both overloads build the same intent with the profile as a parcelable extra; they differ
         * only in which context builds it and what the start extension launches from.
         */
        fun start(activity: Activity, registeredProfile: NPRegisterProfile) {
            val context = activity.applicationContext
            val intent = Intent(context, RegistrationNameActivity::class.java)
                    .putExtra(KEY_REGISTER_PROFILE, registeredProfile)
            intent.start(activity)
        }

        fun start(fragment: Fragment, registeredProfile: NPRegisterProfile) {
            val context = fragment.requireContext()
            val intent = Intent(context, RegistrationNameActivity::class.java)
                    .putExtra(KEY_REGISTER_PROFILE, registeredProfile)
            intent.start(fragment)
        }
    }

    private val pikkelDelegate = PikkelDelegate()

    /**
     * Backed by pikkelDelegate, so it survives recreation; it starts as an empty profile until
     * initArguments or a restore sets it.
     */
    private var profile: NPRegisterProfile by state(NPRegisterProfile.empty())

    override fun attachBaseContext(newBase: Context?) {
        var context = newBase
        // Falls back to the unwrapped base context when it is null or when wrapping returns null.
        if (newBase != null) {
            val wrap = ViewPumpContextWrapper.wrap(newBase)
            if (wrap != null) {
                context = wrap
            }
        }
        super.attachBaseContext(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_registration_name)
        // Restoring must come first, so on recreation profile holds the saved value and
        // initArguments leaves it alone.
        restoreInstanceState(savedInstanceState)
        initArguments(savedInstanceState)
        // On recreation the fragment manager restores the existing fragment, so adding it again
        // would stack a duplicate.
        if (savedInstanceState == null) initUIComponents()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveInstanceState(outState)
    }

    /**
     * Initialization
     */

    private fun initArguments(savedInstanceState: Bundle?) {
        if (savedInstanceState == null) {
            // A missing extra yields an empty profile rather than null.
            profile = intent?.getParcelableExtra(KEY_REGISTER_PROFILE) ?: NPRegisterProfile.empty()
        }
    }

    private fun initUIComponents() {
        supportFragmentManager.beginTransaction()
                .add(R.id.container, RegistrationNameFragment.create(profile))
                .commitNow()
    }

    override fun getPikkelBundle(): Bundle? = pikkelDelegate.pikkelBundle

    override fun restoreInstanceState(savedInstanceState: Bundle?) {
        pikkelDelegate.restoreInstanceState(savedInstanceState)
    }

    override fun saveInstanceState(outState: Bundle) {
        pikkelDelegate.saveInstanceState(outState)
    }

    override fun <T : Any> state(initial: T): ReadWriteProperty<Pikkel, T> = pikkelDelegate.state(initial)
}
