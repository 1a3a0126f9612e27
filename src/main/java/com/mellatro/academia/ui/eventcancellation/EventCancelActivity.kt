/*
 * Hosts the event cancellation screen. It receives an event through its launch intent, keeps it
 * across recreation in Pikkel state, and adds the cancellation fragment only on first creation.
 * Its base context is wrapped by ViewPump before attachment. On recreation the fragment manager
 * restores the existing fragment, so adding it again would create a duplicate.
 */
package com.mellatro.academia.ui.eventcancellation

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.app.ActivityOptionsCompat
import androidx.fragment.app.Fragment
import com.github.yamamotoj.pikkel.Pikkel
import com.github.yamamotoj.pikkel.PikkelDelegate
import com.mellatro.academia.R
import com.mellatro.academia.extension.start
import com.mellatro.academia.model.Event
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity
import io.github.inflationx.viewpump.ViewPumpContextWrapper

class EventCancelActivity : RxAppCompatActivity(), Pikkel by PikkelDelegate() {
    override fun attachBaseContext(newBase: Context?) {
        // Keeps the unwrapped context when none is given or when wrapping returns null.
        var base = newBase
        if (newBase != null) {
            val wrappedContext = ViewPumpContextWrapper.wrap(newBase)
            if (wrappedContext != null) {
                base = wrappedContext
            }
        }
        super.attachBaseContext(base)
    }

    companion object {
        private const val KEY_EVENT = "event"
        fun start(fragment: Fragment, event: Event?) {
            // The scene transition starts from the fragment's activity; requireActivity throws if
            // the fragment is detached.
            val activityOptions = ActivityOptionsCompat.makeSceneTransitionAnimation(fragment.requireActivity())
            val intent = Intent(fragment.requireContext(), EventCancelActivity::class.java)
            intent.putExtra(KEY_EVENT, event)
            intent.start(fragment, activityOptions)
        }
    }

    private var event: Event? by state(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_event_cancel)
        // Restores the saved event first, because initArguments reads the intent only on first
        // creation.
        restoreInstanceState(savedInstanceState)
        initArguments(savedInstanceState)
        if (savedInstanceState == null) initUIComponent()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveInstanceState(outState)
    }

    private fun initArguments(savedInstanceState: Bundle?) {
        if (savedInstanceState == null) {
            intent?.let { event = it.getParcelableExtra(KEY_EVENT) }
        }
    }

    private fun initUIComponent() {
        supportFragmentManager.beginTransaction()
            .add(R.id.container, EventCancelFragment.create(event))
            .commitNow()
    }
}
