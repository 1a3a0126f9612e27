/*
 * Hosts ParticipatedEventListFragment for one User. start builds the launch intent and a scene
 * transition from the calling fragment. onCreate restores Pikkel state, then reads the user from
 * the intent only on a fresh launch, falling back to User.empty() if the extra is absent. The
 * fragment is added only then, since on recreation both the user and the fragment come back from
 * saved state.
 */
package com.mellatro.academia.ui.eventlist.participated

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
import com.mellatro.academia.model.User

class ParticipatedEventListActivity : AppCompatActivity(), Pikkel by PikkelDelegate() {

    companion object {
        private const val KEY_USER = "user"

        /**
         * The sharedViews become the transition's shared elements; an empty list gives a
         * transition with none.
         */
        fun start(fragment: Fragment, user: User, sharedViews: List<View> = emptyList()) {
            val options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                fragment.requireActivity(),
                *fragment.createSharedElements(sharedViews)
            )
            val intent = Intent(fragment.requireContext(), ParticipatedEventListActivity::class.java)
                .putExtra(KEY_USER, user)
            intent.start(fragment, options)
        }
    }

    /**
     * Kept through Pikkel so it survives recreation; it holds User.empty() until the intent is
     * read.
     */
    private var user by state(User.empty())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_participated_event_list)
        restoreInstanceState(savedInstanceState)
        initArguments(savedInstanceState)
        // Skipped on recreation because the fragment manager restores the fragment, and adding it
        // again would stack a second copy.
        if (savedInstanceState == null) initUIComponent()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveInstanceState(outState)
    }

    private fun initArguments(savedInstanceState: Bundle?) {
        if (savedInstanceState == null && intent != null) {
            user = intent?.getParcelableExtra<User>(KEY_USER) ?: User.empty()
        }
    }

    private fun initUIComponent() {
        supportFragmentManager.beginTransaction().apply {
            add(R.id.container, ParticipatedEventListFragment.create(user))
            commitNow()
        }
    }
}
