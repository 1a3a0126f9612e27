/*
 * Opens a user's profile screen: the start functions send professors to ProfessorActivity and
 * everyone else here, for a result, with a scene transition that shares one view when one is
 * given. The user travels as a parcelable extra and is kept across recreation through a Pikkel
 * state property. It is then passed to a ProfileFragment, which is added only on first creation.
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
import com.github.yamamotoj.pikkel.Pikkel
import com.github.yamamotoj.pikkel.PikkelDelegate
import com.mellatro.academia.R
import com.mellatro.academia.extension.createSharedElements
import com.mellatro.academia.extension.startForResult
import com.mellatro.academia.model.User
import com.mellatro.academia.params.Constants
import com.mellatro.academia.ui.professor.ProfessorActivity
import io.github.inflationx.viewpump.ViewPumpContextWrapper

class ProfileActivity : AppCompatActivity(),
    Pikkel by PikkelDelegate() {

    override fun attachBaseContext(newBase: Context?) {
        // Wrapping with ViewPump routes view inflation through its interceptors; a null base
        // context is passed on unchanged.
        super.attachBaseContext(newBase?.let {
            ViewPumpContextWrapper.wrap(it)
        })
    }

    companion object {
        private const val KEY_USER = "user"

        fun start(activity: Activity, user: User, sharedView: View? = null) {
            // Professors are handed off entirely, so this entry point never opens this screen for
            // them.
            if (user.isProfessor) {
                ProfessorActivity.start(activity, user, sharedView)
            } else {
                val options = if (sharedView != null) {
                    val sharedElements = activity.createSharedElements(listOf(sharedView))
                    ActivityOptionsCompat.makeSceneTransitionAnimation(
                        activity,
                        *sharedElements
                    )
                } else {
                    // Without a shared view this still builds scene transition options, just with
                    // no shared elements.
                    ActivityOptionsCompat.makeSceneTransitionAnimation(activity)
                }
                start(activity, user, options)
            }
        }

        fun start(fragment: Fragment, user: User, sharedView: View? = null) {
            if (user.isProfessor) {
                ProfessorActivity.start(fragment, user, sharedView)
            } else {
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
                start(fragment, user, options)
            }
        }

        private fun start(activity: Activity, user: User, options: ActivityOptionsCompat) {
            val intent = Intent(activity.applicationContext, ProfileActivity::class.java).apply {
                putExtra(KEY_USER, user)
            }
            // Both private overloads use Constants.REQUEST_CODE_PROFILE, so callers matching
            // results must use the same constant.
            intent.startForResult(activity, Constants.REQUEST_CODE_PROFILE, options)
        }

        private fun start(fragment: Fragment, user: User, options: ActivityOptionsCompat) {
            val intent = Intent(fragment.requireContext(), ProfileActivity::class.java).apply {
                putExtra(KEY_USER, user)
            }
            intent.startForResult(fragment, Constants.REQUEST_CODE_PROFILE, options)
        }
    }

    /**
     * Starts as an empty user; saveInstanceState writes it to the instance state bundle and
     * restoreInstanceState reads it back.
     */
    private var user by state(User.empty())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        // Restoring first means a recreated activity keeps its saved user, since initArguments
        // reads the intent only on first creation.
        restoreInstanceState(savedInstanceState)
        initArguments(savedInstanceState)
        // After recreation the FragmentManager brings back the existing fragment, so adding it
        // again would stack a second copy.
        if (savedInstanceState == null) initUIComponent()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveInstanceState(outState)
    }

    private fun initArguments(savedInstanceState: Bundle?) {
        if (savedInstanceState == null && intent != null) {
            // A missing extra gives null, which falls back to the empty user rather than failing.
            user = intent?.getParcelableExtra(KEY_USER) ?: User.empty()
        }
    }

    private fun initUIComponent() {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.add(R.id.container, ProfileFragment.create(user))
        // commitNow attaches the fragment synchronously, before onCreate returns.
        transaction.commitNow()
    }
}
