/*
 * Opens the profile edit screen with a scene transition that shares one view when one is given,
 * then adds a ProfileEditFragment on first creation. No user or other data is passed in. The
 * public start overloads only build transition options for an activity or a fragment caller, then
 * delegate to private overloads that launch the intent.
 */
package com.mellatro.academia.ui.profile

import android.app.Activity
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

class ProfileEditActivity : AppCompatActivity() {

    override fun attachBaseContext(newBase: Context?) {
        // ViewPump wraps the base context so inflation passes through its interceptors; a null
        // context stays null.
        super.attachBaseContext(newBase?.let {
            ViewPumpContextWrapper.wrap(it)
        })
    }

    companion object {
        fun start(activity: Activity, sharedView: View? = null) {
            val options = if (sharedView != null) {
                val sharedElements = activity.createSharedElements(listOf(sharedView))
                ActivityOptionsCompat.makeSceneTransitionAnimation(
                    activity,
                    *sharedElements
                )
            } else {
                // With no shared view the options still request a scene transition, only without
                // shared elements.
                ActivityOptionsCompat.makeSceneTransitionAnimation(activity)
            }
            start(activity, options)
        }

        fun start(fragment: Fragment, sharedView: View? = null) {
            val options = if (sharedView != null) {
                val sharedElements = fragment.createSharedElements(listOf(sharedView))
                ActivityOptionsCompat.makeSceneTransitionAnimation(
                    fragment.requireActivity(),
                    *sharedElements
                )
            } else {
                ActivityOptionsCompat.makeSceneTransitionAnimation(
                    fragment.requireActivity()
                )
            }
            start(fragment, options)
        }

        private fun start(activity: Activity, options: ActivityOptionsCompat) {
            val intent = Intent(activity.applicationContext, ProfileEditActivity::class.java)
            // Unlike ProfileActivity, this uses the start extension rather than startForResult and
            // passes no request code.
            intent.start(activity, options)
        }

        private fun start(fragment: Fragment, options: ActivityOptionsCompat) {
            // requireContext here and requireActivity above throw if the fragment is not attached,
            // so callers must start from an attached fragment.
            val intent = Intent(fragment.requireContext(), ProfileEditActivity::class.java)
            intent.start(fragment, options)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_profile)
        // initArguments reads nothing, so this screen depends on no intent extras; saved state only
        // shows whether the edit fragment is already restored.
        initArguments(savedInstanceState)
        if (savedInstanceState == null) initUIComponent()
    }

    private fun initArguments(savedInstanceState: Bundle?) {}

    private fun initUIComponent() {
        val transaction = supportFragmentManager.beginTransaction()
        // The fragment is added only when there is no saved state, because the FragmentManager
        // restores it after recreation and a second add would duplicate it.
        transaction.add(R.id.container, ProfileEditFragment.create())
        // commitNow makes the fragment present before onCreate returns.
        transaction.commitNow()
    }
}
