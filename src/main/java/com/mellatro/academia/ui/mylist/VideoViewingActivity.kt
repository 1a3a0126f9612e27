/*
 * Hosts a `MovieHistoryTabFragment` in `SINGLE` display mode for one user. A caller fragment
 * starts it with a scene transition over optional shared views and passes the user as an intent
 * extra. The user is kept in Pikkel state so it survives recreation. `onCreate` restores that
 * state first and reads the intent only on a fresh start. It then adds the fragment once. The base
 * context is wrapped by ViewPump.
 */
package com.mellatro.academia.ui.mylist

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
import com.mellatro.academia.extension.start
import com.mellatro.academia.model.User
import com.mellatro.academia.ui.mylist.data.LibraryDisplayType

import io.github.inflationx.viewpump.ViewPumpContextWrapper

class VideoViewingActivity : AppCompatActivity(), Pikkel by PikkelDelegate() {
    // Companion
    companion object {
        /**
         * Intent extra key: `start` writes the user under it and `initArguments` reads it back.
         */
        private const val KEY_USER = "user"

        /**
         * With the default empty `sharedViews`, the scene transition runs with no shared elements.
         */
        fun start(fragment: Fragment, user: User, sharedViews: List<View> = emptyList()) {
            val activity = fragment.requireActivity()
            val sharedElements = fragment.createSharedElements(sharedViews)
            val options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, *sharedElements)
            val intent = Intent(fragment.requireContext(), VideoViewingActivity::class.java).apply {
                putExtra(KEY_USER, user)
            }
            intent.start(fragment, options)
        }
    }

    // State
    private var user by state(User.empty())
    override fun attachBaseContext(newBase: Context?) {
        // If `newBase` is null, it is passed through unwrapped.
        super.attachBaseContext(newBase?.let { ViewPumpContextWrapper.wrap(it) } ?: newBase)
    }

    // LifeCycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_movie_history)

        // On recreation this brings back the saved user, and `initArguments` then skips the
        // intent, so the restored value stays.
        restoreInstanceState(savedInstanceState)

        initArguments(savedInstanceState)
        initUIComponent()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Writes the Pikkel state, including `user`, so `restoreInstanceState` can read it after
        // recreation.
        saveInstanceState(outState)
    }

    // Init
    private fun initArguments(savedInstanceState: Bundle?) {
        if (savedInstanceState == null && intent != null) {
            // If the extra is missing, the user becomes `User.empty()`.
            user = intent?.getParcelableExtra(KEY_USER) ?: User.empty()
        }
    }

    private fun initUIComponent() {
        // After recreation the fragment manager has already restored the fragment in the
        // container, so returning here avoids adding a second copy.
        if (supportFragmentManager.findFragmentById(R.id.container) != null) return
        val transaction = supportFragmentManager.beginTransaction()
        val fragment = MovieHistoryTabFragment.create(user, LibraryDisplayType.SINGLE)
        transaction.add(R.id.container, fragment)
        // Commits at once, so the fragment is attached before `onCreate` returns.
        transaction.commitNow()
    }
}
