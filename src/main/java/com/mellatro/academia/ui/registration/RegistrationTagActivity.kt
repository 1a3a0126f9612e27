/*
 * Shows a registration tag screen by hosting a RegistrationTagFragment built from a User passed in
 * the launching intent. On first creation the user is read from the intent extra and the fragment
 * is added synchronously; on recreation the user comes back from the saved bundle through Pikkel
 * state, and the fragment manager restores the fragment itself.
 */
package com.mellatro.academia.ui.registration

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

class RegistrationTagActivity : RxAppCompatActivity(), Pikkel by PikkelDelegate() {

    override fun attachBaseContext(newBase: Context?) {
        // A null base context is passed through unwrapped.
        super.attachBaseContext(newBase?.let { ViewPumpContextWrapper.wrap(it) }
            ?: newBase)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_registration_category)

        // Must run before initArguments so a restored user is not overwritten; initArguments only
        // reads the intent when there is no saved bundle.
        restoreInstanceState(savedInstanceState)
        initArguments(savedInstanceState)
        // Skipped on recreation so a second fragment is not stacked on the restored one.
        if (savedInstanceState == null) initUIComponents()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveInstanceState(outState)
    }

    /**
     * Super is never called, so the activity does not finish here by itself; each hosted
     * RegistrationTagFragment handles the press.
     */
    override fun onBackPressed() {
        // onBackPressed of Fragment will be called other than Activity
        supportFragmentManager.fragments.forEach { fragment ->
            (fragment as? RegistrationTagFragment)?.onBackPressed()
        }
    }

    /**
     * Pikkel state, written to the bundle in onSaveInstanceState.
     */
    private var user by state(User.empty())

    private fun initArguments(savedInstanceState: Bundle?) {
        if (savedInstanceState == null) {
            // Activity created new
            intent?.let {
                // A missing extra falls back to User.empty().
                user = it.getParcelableExtra(KEY_USER) ?: User.empty()
            }
        }
    }

    private fun initUIComponents() {
        supportFragmentManager.beginTransaction().apply {
            add(
                R.id.container,
                RegistrationTagFragment.create(user)
            )
        }.commitNow()
    }

    companion object {
        private const val KEY_USER = "user"

        fun start(fragment: Fragment, user: User) {
            val context = fragment.requireContext()
            val intent = Intent(context, RegistrationTagActivity::class.java)
                .putExtra(KEY_USER, user)
            intent.start(fragment)
        }
    }
}
