/*
 * Shows the social account settings screen by wrapping the base context with ViewPump and placing
 * a SocialAccountSettingFragment into the layout's container on first creation. The companion
 * builds an explicit Intent for this activity from either an Activity or a Fragment and passes it
 * to the start extension.
 */
package com.mellatro.academia.ui.settings.account

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.mellatro.academia.R
import com.mellatro.academia.extension.start
import io.github.inflationx.viewpump.ViewPumpContextWrapper

class SocialAccountSettingActivity : AppCompatActivity() {

    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(newBase?.let { ViewPumpContextWrapper.wrap(it) } ?: newBase)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_social_account_setting)
        // Skipped on recreation because the fragment manager restores the fragment added earlier;
        // adding again would put a second copy into the container.
        if (savedInstanceState == null) initUIComponents()
    }

    private fun initUIComponents() {
        supportFragmentManager.beginTransaction().run {
            add(
                R.id.container,
                SocialAccountSettingFragment.create()
            )
            commitNow()
        }
    }

    companion object {
        fun start(activity: Activity) {
            Intent(activity.applicationContext, SocialAccountSettingActivity::class.java).start(activity)
        }

        fun start(fragment: Fragment) {
            Intent(fragment.requireContext(), SocialAccountSettingActivity::class.java).start(fragment)
        }
    }
}
