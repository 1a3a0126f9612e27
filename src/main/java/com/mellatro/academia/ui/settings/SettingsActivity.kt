/*
 * Hosts the settings screen. start opens it for a result and passes a User, and onCreate takes
 * that user and attaches one SettingsFragment. The user is a Pikkel state property, saved in
 * onSaveInstanceState. It is restored before initArguments runs, so after recreation the intent
 * extra is not read again.
 */
package com.mellatro.academia.ui.settings

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.github.yamamotoj.pikkel.Pikkel
import com.github.yamamotoj.pikkel.PikkelDelegate
import com.mellatro.academia.R
import com.mellatro.academia.extension.startForResult
import com.mellatro.academia.model.User
import com.mellatro.academia.params.Constants

import io.github.inflationx.viewpump.ViewPumpContextWrapper

class SettingsActivity : AppCompatActivity(), Pikkel by PikkelDelegate() {

    companion object {
        private const val KEY_USER = "user"

        fun start(
            activity: Activity,
            user: User
        ) {
            val context: Context = activity.applicationContext
            val intent = Intent(context, SettingsActivity::class.java).also {
                it.putExtra(KEY_USER, user)
            }
            // The calling activity receives the result with Constants.REQUEST_CODE_SETTING.
            intent.startForResult(activity, Constants.REQUEST_CODE_SETTING)
        }
    }

    /**
     * Stays User.empty() until it is restored from saved state or read from the intent.
     */
    private var user by state(User.empty())

    override fun attachBaseContext(newBase: Context?) {
        // Wraps the base context with ViewPump; a null context is passed on unchanged.
        super.attachBaseContext(newBase?.let { ViewPumpContextWrapper.wrap(it) } ?: newBase)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        restoreInstanceState(savedInstanceState) // Restore the saved instance state.
        initArguments(savedInstanceState)
        initUIComponents()
    }

    public override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        saveInstanceState(outState)
    }

    private fun initArguments(savedInstanceState: Bundle?) {
        // Runs only on first creation; a missing extra falls back to User.empty().
        if (savedInstanceState == null) {
            user = intent?.getParcelableExtra(
                KEY_USER) ?: User.empty()
        }
    }

    private fun initUIComponents() {
        // After recreation the fragment manager has already restored the fragment, so returning
        // here avoids adding a second copy.
        if (supportFragmentManager.findFragmentById(R.id.container) != null) return
        supportFragmentManager.beginTransaction().apply {
            // commitNow runs the transaction right away, so the fragment is attached before
            // onCreate returns.
            add(R.id.container, SettingsFragment.create())
        }.commitNow()
    }

}
