/*
 * Activity that hosts the video settings fragment in a single container. Its base context is
 * wrapped by ViewPump. Callers open it through the companion start helpers, from either an
 * Activity or a Fragment.
 */
package com.mellatro.academia.ui.settings.videoSetting

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.mellatro.academia.R
import com.mellatro.academia.extension.start
import io.github.inflationx.viewpump.ViewPumpContextWrapper

class VideoSettingActivity : AppCompatActivity() {
    override fun attachBaseContext(newBase: Context?) {
        // A null base context is passed to super as null rather than wrapped.
        super.attachBaseContext(newBase?.let { ViewPumpContextWrapper.wrap(it) })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_setting)
        initUIComponents()
    }

    private fun initUIComponents() {
        // After recreation the fragment manager restores the earlier fragment, so adding again
        // would stack a duplicate in the container.
        if (supportFragmentManager.findFragmentById(R.id.container) != null) return
        // commitNow adds the fragment synchronously, before onCreate returns.
        supportFragmentManager.beginTransaction()
                .add(R.id.container, VideoSettingFragment.create())
                .commitNow()
    }

    companion object {
        fun start(activity: Activity) {
            Intent(activity.applicationContext, VideoSettingActivity::class.java)
                    .start(activity)
        }

        fun start(fragment: Fragment) {
            Intent(fragment.requireContext(), VideoSettingActivity::class.java)
                .start(fragment)
        }
    }
}
