/*
 * Shows mail registration for a User passed in as an intent extra and hosts a
 * RegistrationByMailFragment built from that user. The user lives in a Pikkel state property,
 * written to the bundle in onSaveInstanceState and read back by restoreInstanceState. On first
 * creation the user is taken from the intent and the fragment is added. On recreation the user
 * comes from the saved bundle, and the fragment manager brings back the fragment instead of adding
 * it again.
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
import com.mellatro.academia.model.User
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity
import io.github.inflationx.viewpump.ViewPumpContextWrapper

class RegistrationByMailActivity : RxAppCompatActivity(), Pikkel by PikkelDelegate() {

    companion object {
        private const val KEY_USER = "user"

        /**
         * Callers without a user get User.empty(), so the screen always receives a non-null user.
         */
        fun start(activity: Activity, user: User = User.empty()) {
            val intent = Intent(activity.applicationContext, RegistrationByMailActivity::class.java)
                .putExtra(KEY_USER, user)
            intent.start(activity)
        }
        
        fun start(fragment: Fragment, user: User = User.empty()) {
            val intent = Intent(fragment.requireContext(), RegistrationByMailActivity::class.java)
                .putExtra(KEY_USER, user)
            intent.start(fragment)
        }
    }

    /**
     * The state delegate puts this value in the saved bundle, so it survives activity recreation.
     */
    private var user: User by state(User.empty())

    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(newBase?.let { ViewPumpContextWrapper.wrap(it) })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_registoration_by_mail)

        // On recreation this reloads user, and initArguments then does nothing because the bundle
        // is non-null.
        restoreInstanceState(savedInstanceState)
        initArguments(savedInstanceState)
        if (savedInstanceState == null) initUIComponents()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveInstanceState(outState)
    }

    private fun initArguments(savedInstanceState: Bundle?) {
        // This runs only on a fresh start. A missing extra falls back to an empty user.
        savedInstanceState ?: run {
            intent?.let {
                user = it.getParcelableExtra(KEY_USER) ?: User.empty()
            }
        }
    }

    private fun initUIComponents() {

        supportFragmentManager.beginTransaction().apply {
            add(R.id.container, RegistrationByMailFragment.create(user))
            // commitNow adds the fragment synchronously and without a back stack entry, so back
            // finishes the activity.
            commitNow()
        }
    }
}
