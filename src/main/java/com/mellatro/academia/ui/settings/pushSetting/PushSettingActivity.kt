/*
 * Hosts the push-notification settings screen. It wraps its base context with ViewPump, inflates
 * its layout and restores Pikkel-saved state. It adds a PushSettingFragment to the container only
 * on first creation, and Pikkel state is saved again in onSaveInstanceState.
 */
package com.mellatro.academia.ui.settings.pushSetting

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.github.yamamotoj.pikkel.Pikkel
import com.github.yamamotoj.pikkel.PikkelDelegate
import com.mellatro.academia.R
import com.mellatro.academia.extension.start
import io.github.inflationx.viewpump.ViewPumpContextWrapper

class PushSettingActivity : AppCompatActivity(), Pikkel by PikkelDelegate() {

    companion object {
        /**
         * Both start overloads build the same explicit intent and hand the launch to the
         * Intent.start extension.
         */
        fun start(activity: Activity) {
            val intent = Intent(activity.applicationContext, PushSettingActivity::class.java)
            intent.start(activity)
        }

        fun start(fragment: Fragment) {
            val intent = Intent(fragment.requireContext(), PushSettingActivity::class.java)
            intent.start(fragment)
        }
    }

    override fun attachBaseContext(newBase: Context?) {
        // A null base context is passed through unwrapped.
        super.attachBaseContext(newBase?.let { ViewPumpContextWrapper.wrap(it) } ?: newBase)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_push_setting)
        // Pikkel state is restored before initArgument, so fields saved in onSaveInstanceState are
        // already set when it runs.
        restoreInstanceState(savedInstanceState)
        initArgument(savedInstanceState)
        // On recreation the fragment manager restores the existing fragment, so adding it again
        // would stack a duplicate.
        if (savedInstanceState == null) initUIComponents()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveInstanceState(outState)
    }

    private fun initArgument(savedInstanceState: Bundle?) {
        // do nothing
    }

    private fun initUIComponents() {
        supportFragmentManager.beginTransaction().apply {
            add(com.google.android.material.R.id.container, PushSettingFragment.create())
            // commitNow applies the transaction synchronously, before onCreate returns.
            commitNow()
        }
    }
}
