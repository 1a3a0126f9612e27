/*
 * Hosts a single HelpTermFragment in R.id.container. The base context is wrapped with ViewPump
 * before it is attached, and the fragment is added only on a fresh creation. The companion start
 * functions build the explicit Intent from either an Activity or a Fragment.
 */
package com.mellatro.academia.ui.settings.helpTerm

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.mellatro.academia.R
import com.mellatro.academia.extension.start
import io.github.inflationx.viewpump.ViewPumpContextWrapper

class HelpTermActivity : AppCompatActivity() {
    override fun attachBaseContext(newBase: Context?) {
        // A null newBase skips wrapping and is passed on as null.
        super.attachBaseContext(newBase?.let { ViewPumpContextWrapper.wrap(it) } ?: newBase)
    }

    /* activity life cycle */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help_term)

        // After recreation the fragment manager restores the fragment itself, so adding it again
        // here would stack a second copy in the container.
        if (savedInstanceState == null) initUIComponents()
    }

    /* private */
    private fun initUIComponents() {
        supportFragmentManager.run {
            // commitNow applies the add synchronously, so the fragment exists by the time onCreate
            // returns.
            beginTransaction()
                .add(R.id.container, HelpTermFragment.create())
                .commitNow()
        }
    }

    /* companion */
    companion object {
        fun start(activity: Activity) {
            Intent(activity.applicationContext, HelpTermActivity::class.java).start(activity)
        }

        fun start(fragment: Fragment) {
            Intent(fragment.requireContext(),  HelpTermActivity::class.java).start(fragment)
        }
    }
}
