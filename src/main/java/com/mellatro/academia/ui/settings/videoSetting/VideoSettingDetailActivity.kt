/*
 * Hosts a VideoSettingDetailFragment for one setting type, passed as an int extra by either start
 * overload. The type is kept in Pikkel-managed state. On first creation it is read from the intent
 * and the fragment is added. On recreation restoreInstanceState brings the type back and the
 * fragment manager restores the existing fragment, so no second fragment is added.
 */
package com.mellatro.academia.ui.settings.videoSetting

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

class VideoSettingDetailActivity: AppCompatActivity(), Pikkel by PikkelDelegate() {

    companion object {
        private const val SETTING_TYPE = "settingType"

        /**
         * Builds the intent with the application context, and the start extension launches it from
         * the given activity.
         */
        fun start(activity: Activity, type: Int) {
            val intent = Intent(activity.applicationContext, VideoSettingDetailActivity::class.java)
                .putExtra(SETTING_TYPE, type)
            intent.start(activity)
        }

        fun start(fragment: Fragment, type: Int) {
            val intent = Intent(fragment.requireContext(), VideoSettingDetailActivity::class.java)
                .putExtra(SETTING_TYPE, type)
            intent.start(fragment)
        }

    }

    /**
     * Starts at 0, and Pikkel writes it to the bundle in onSaveInstanceState.
     */
    private var videoSettingType: Int by state(0)

    override fun attachBaseContext(newBase: Context?) {
        // Wraps the context with ViewPump so that view inflation goes through its interceptors. A
        // null base is passed on unchanged.
        super.attachBaseContext(newBase?.let { ViewPumpContextWrapper.wrap(it) } ?: newBase)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_setting_detail)
        // Restores videoSettingType before initArguments, which only overwrites it on first
        // creation.
        restoreInstanceState(savedInstanceState)

        initArguments(savedInstanceState)
        if (savedInstanceState == null) initUIComponents()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveInstanceState(outState)
    }

    private fun initArguments(savedInstanceState: Bundle?) {
        if (savedInstanceState == null) {
            // A missing extra gives 0, the same as the state default.
            videoSettingType = intent?.getIntExtra(SETTING_TYPE, 0) ?: 0
        }
    }

    private fun initUIComponents() {
        supportFragmentManager.beginTransaction().apply {
            add(R.id.container, VideoSettingDetailFragment.create(videoSettingType))
            // commitNow adds the fragment synchronously, so it exists before onCreate returns.
            commitNow()
        }
    }
}
