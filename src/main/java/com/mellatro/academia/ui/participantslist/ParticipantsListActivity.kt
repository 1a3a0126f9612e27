/*
 * Hosts the participants list of one Event, passed in the launch intent, by placing a single
 * fragment in the container. Pikkel saves the event into the instance state bundle and restores it
 * on recreation. The intent is read only on first creation. So restoring must come before
 * initArguments, and both must come before the fragment is built from the event. The companion
 * start launches it from a fragment with a scene transition.
 */
package com.mellatro.academia.ui.participantslist

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityOptionsCompat
import androidx.fragment.app.Fragment
import com.github.yamamotoj.pikkel.Pikkel
import com.github.yamamotoj.pikkel.PikkelDelegate
import com.mellatro.academia.R
import com.mellatro.academia.extension.start
import com.mellatro.academia.model.Event
import io.github.inflationx.viewpump.ViewPumpContextWrapper

class ParticipantsListActivity : AppCompatActivity(), Pikkel by PikkelDelegate() {
    /**
     * Pikkel-backed state: it stays null until initArguments reads the intent or
     * restoreInstanceState brings back a saved value.
     */
    private var event by state<Event?>(null)

    override fun attachBaseContext(newBase: Context?) {
        // Wraps the base context with ViewPump so layouts inflated here go through its
        // interceptors; a null base is passed on unchanged.
        super.attachBaseContext(newBase?.let { ViewPumpContextWrapper.wrap(it) } ?: newBase)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_participants_list)

        // Must run before initArguments and initUIComponent so that event already holds the saved
        // value after recreation.
        restoreInstanceState(savedInstanceState)

        initArguments(savedInstanceState)

        initUIComponent()

    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveInstanceState(outState)
    }

    private fun initArguments(savedInstanceState: Bundle?) {
        // On recreation the intent is skipped, so the restored event is not overwritten.
        if (savedInstanceState == null) {
            intent?.also {
                event = it.getParcelableExtra(KEY_EVENT)
            }
        }
    }

    private fun initUIComponent() {
        // After recreation the fragment manager already restores the fragment, so adding another
        // would stack a duplicate in the container.
        if (supportFragmentManager.findFragmentById(R.id.container) != null) return
        val transaction = supportFragmentManager.beginTransaction()
        transaction.add(R.id.container, ParticipantsListFragment.create(event))
        // commitNow attaches the fragment synchronously, before onCreate returns.
        transaction.commitNow()
    }

    companion object {
        private const val KEY_EVENT = "event"

        fun start(fragment: Fragment, event: Event) {
            // The transition options come from the fragment's host activity, so the fragment must
            // be attached when this is called.
            val options = ActivityOptionsCompat.makeSceneTransitionAnimation(fragment.requireActivity())
            Intent(fragment.requireContext(), ParticipantsListActivity::class.java).apply {
                putExtra(KEY_EVENT, event)
            }.start(fragment, options)
        }
    }
}
