/*
 * Final registration screen: it receives a User from the launching fragment, keeps it across
 * recreation through Pikkel-managed state, and opens the top screen with that user when the
 * complete button is tapped. Fonts and other view inflation go through ViewPump, and the back
 * button does nothing here.
 */
package com.mellatro.academia.ui.registration

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.github.yamamotoj.pikkel.Pikkel
import com.github.yamamotoj.pikkel.PikkelDelegate
import com.mellatro.academia.R
import com.mellatro.academia.extension.setOnNotTwiceClickListener
import com.mellatro.academia.extension.start
import com.mellatro.academia.model.User
import com.mellatro.academia.ui.top.TopActivity
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import kotlinx.android.synthetic.main.activity_registration_complete.*

class RegistrationCompleteActivity : RxAppCompatActivity(), Pikkel by PikkelDelegate() {

    companion object {
        private const val KEY_USER = "user"

        /**
         * Packs the user into the intent extras under KEY_USER, which initArguments reads back on
         * first creation.
         */
        fun start(fragment: Fragment, user: User) {
            val context = fragment.requireContext()
            val intent = Intent(context, RegistrationCompleteActivity::class.java)
                .putExtra(KEY_USER, user)
            intent.start(fragment)
        }
    }

    // Pikkel state is written in onSaveInstanceState and read back by restoreInstanceState; it is
    // User.empty() until one of those sets it.
    private var user by state(User.empty())

    override fun attachBaseContext(newBase: Context?) {
        // A null newBase is passed through unwrapped.
        super.attachBaseContext(newBase?.let { ViewPumpContextWrapper.wrap(it) } ?: newBase)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_registration_complete)

        // Restoring first lets a recreated activity keep its saved user, since initArguments only
        // reads the intent when there is no saved bundle.
        restoreInstanceState(savedInstanceState)
        initArguments(savedInstanceState)
        initUIComponents()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveInstanceState(outState)
    }

    private fun initArguments(savedInstanceState: Bundle?) {
        if (savedInstanceState == null) {
            // A missing extra or null intent falls back to User.empty().
            user = intent?.getParcelableExtra(KEY_USER) ?: User.empty()
        }
    }

    private fun initUIComponents() {
        toolbar.setTitle(getString(R.string.registration_step_4))
        completeButton.setOnNotTwiceClickListener {
            TopActivity.start(this, user, true)
        }
    }

    // Not calling super skips the default finish, so the user cannot go back into registration.
    override fun onBackPressed() {
        // no-op
    }
}
