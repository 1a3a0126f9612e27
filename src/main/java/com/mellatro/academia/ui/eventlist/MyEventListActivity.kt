/*
 * Hosts the event list fragment in its own activity. The companion start opens it from a fragment
 * with a scene transition built from the given shared views. The base context is wrapped with
 * ViewPump before the activity uses it. onCreate inflates the layout and adds the fragment.
 */
package com.mellatro.academia.ui.eventlist

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityOptionsCompat
import androidx.fragment.app.Fragment
import com.mellatro.academia.R
import com.mellatro.academia.extension.createSharedElements
import com.mellatro.academia.extension.start
import io.github.inflationx.viewpump.ViewPumpContextWrapper

class MyEventListActivity : AppCompatActivity() {

    companion object {
        fun start(fragment: Fragment, sharedViews: List<View> = emptyList()) {
            val compat = ActivityOptionsCompat.makeSceneTransitionAnimation(fragment.requireActivity(), *fragment.createSharedElements(sharedViews))
            Intent(fragment.requireContext(), MyEventListActivity::class.java).start(fragment, compat)
        }
    }

    override fun attachBaseContext(newBase: Context?) {
        val context = if (newBase != null) {
            // If wrapping returns null, the unwrapped context is used.
            ViewPumpContextWrapper.wrap(newBase) ?: newBase
        } else null
        super.attachBaseContext(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_event_list)

        // After recreation the fragment manager restores the fragment itself, so adding it again
        // would show it twice.
        if (savedInstanceState == null) initUIComponent()
    }

    private fun initUIComponent() {
        // commitNow applies the add at once, before onCreate returns.
        supportFragmentManager.beginTransaction().apply {
            add(R.id.container, MyEventListFragment.create())

        }.commitNow()
    }
}
