/*
 * Hosts the tutorial screen. It can be started from a fragment or an activity, and it wraps its
 * base context with ViewPump. On first creation it adds one TutorialFragment. Back presses do
 * nothing, so the fragment's button finishing the activity is the in-screen way out.
 */
package com.mellatro.academia.ui.tutorial

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.mellatro.academia.R
import com.mellatro.academia.extension.start
import io.github.inflationx.viewpump.ViewPumpContextWrapper

class TutorialActivity : AppCompatActivity() {
    companion object {
        fun start(fragment: Fragment) {
            // requireContext() throws if the fragment is not attached.
            Intent(fragment.requireContext(), TutorialActivity::class.java).start(fragment)
        }

        fun start(activity: Activity) {
            Intent(activity.applicationContext, TutorialActivity::class.java).start(activity)
        }
    }

    override fun attachBaseContext(newBase: Context?) {
        // A null base context is passed to super unchanged.
        super.attachBaseContext(newBase
                ?.let { ViewPumpContextWrapper.wrap(it) } ?: newBase)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tutorial)

        // Saved state is only used to avoid re-adding the fragment restored by the framework.
        initArguments(savedInstanceState)
        if (savedInstanceState == null) {
            initUIComponents()
        }
    }

    // Back navigation is disabled while the tutorial is shown
    override fun onBackPressed() { }

    private fun initUIComponents() {
        supportFragmentManager.beginTransaction().apply {
            // commitNow runs the transaction synchronously, so the fragment is added before
            // onCreate returns.
            add(R.id.container, TutorialFragment.create())
        }.commitNow()
    }

    /**
     * No arguments are read yet.
     */
    private fun initArguments(savedInstanceState: Bundle?) { }
}
