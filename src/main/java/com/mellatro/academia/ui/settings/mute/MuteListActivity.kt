/*
 * Hosts MuteListFragment in an activity whose state properties are saved and restored through the
 * Pikkel delegate. The fragment is added only on first creation. Other screens open this activity
 * from a fragment by calling start.
 */
package com.mellatro.academia.ui.settings.mute

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityOptionsCompat
import androidx.fragment.app.Fragment

import com.github.yamamotoj.pikkel.Pikkel
import com.github.yamamotoj.pikkel.PikkelDelegate
import com.mellatro.academia.R
import com.mellatro.academia.extension.createSharedElements
import com.mellatro.academia.extension.start

class MuteListActivity : AppCompatActivity(), Pikkel by PikkelDelegate() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mute_list)
        restoreInstanceState(savedInstanceState)
        // After recreation, the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy. commitNow attaches the fragment before onCreate returns.
        if (savedInstanceState == null) initUIComponent()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveInstanceState(outState)
    }

    private fun initUIComponent() {
        supportFragmentManager.beginTransaction()
            .add(com.google.android.material.R.id.container, MuteListFragment.create())
            .commitNow()
    }

    companion object {
        fun start(fragment: Fragment, sharedViews: List<View> = emptyList()) {
            val activity = fragment.requireActivity()
            val sharedElements = fragment.createSharedElements(sharedViews)
            // With the default empty list, the transition runs with no shared elements.
            val options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, *sharedElements)
            val intent = Intent(fragment.requireContext(), MuteListActivity::class.java)

            intent.start(fragment, options)
        }
    }
}
