/*
 * Hosts one EventFragment that shows an Event, launched through the companion start methods from
 * either a fragment or an activity, with a scene transition over the given shared views. The
 * launch extras are copied into Pikkel-backed state properties on first creation only. On
 * recreation those values come back from the saved bundle instead, so onCreate must restore state
 * before reading arguments and before building the UI. Back presses are reported on the injected
 * RxBus.
 */
package com.mellatro.academia.ui.event

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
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
import com.mellatro.academia.model.Event
import com.mellatro.academia.params.TransitionType
import com.mellatro.academia.util.observer.bus.RxBus
import com.mellatro.academia.util.observer.event.BackKeyEvent
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import org.kodein.di.KodeinAware
import org.kodein.di.android.kodein
import org.kodein.di.generic.instance

class EventActivity : AppCompatActivity(), Pikkel by PikkelDelegate(), KodeinAware {
    override val kodein by kodein()

    companion object {
        private const val KEY_EVENT = "event"
        private const val KEY_CLEAR = "clear"
        private const val KEY_TRANSITION_TYPE = "type"

        // Fragment-based launch: the transition is built from the hosting activity and the shared
        // views, and the event, clear flag and transition type travel as intent extras.
        fun start(
            fragment: Fragment,
            event: Event,
            sharedViews: List<View> = listOf(),
            clearFrag: Boolean = false,
            transitionType: TransitionType? = null
        ) {
            val compat = ActivityOptionsCompat.makeSceneTransitionAnimation(
                fragment.requireActivity(),
                *fragment.createSharedElements(sharedViews)
            )
            val intent = Intent(fragment.requireContext(), EventActivity::class.java)
                .putExtra(KEY_EVENT, event)
                .putExtra(KEY_CLEAR, clearFrag)
                .putExtra(KEY_TRANSITION_TYPE, transitionType)
            intent.start(fragment, compat)
        }

        // Activity-based launch puts no transition type extra, so the started screen reads it back
        // as null.
        fun start(
            activity: Activity,
            event: Event,
            sharedViews: List<View> = listOf(),
            clearFrag: Boolean = false
        ) {
            val compat = ActivityOptionsCompat.makeSceneTransitionAnimation(
                activity,
                *activity.createSharedElements(sharedViews)
            )
            val intent = Intent(activity.applicationContext, EventActivity::class.java)
                .putExtra(KEY_EVENT, event)
                .putExtra(KEY_CLEAR, clearFrag)
            intent.start(activity, compat)
        }
    }

    /**
     * These three values are written to and read from the instance bundle through the Pikkel
     * delegate, so they survive recreation without rereading the intent.
     */
    private var event: Event? by state(null)
    private var clearFrag: Boolean by state(false)
    private var transitionType: TransitionType? by state(null)

    private val bus: RxBus by instance()

    /**
     * Wraps the base context with ViewPump so inflated views pass through its interceptors; a null
     * context is passed on unchanged.
     */
    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(
            if (newBase != null) {
                ViewPumpContextWrapper.wrap(newBase)
            } else {
                newBase
            }
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_event)

        // Restoring first matters: initArguments ignores the intent whenever a saved bundle exists
        // and relies on the restored values.
        restoreInstanceState(savedInstanceState)
        initArguments(savedInstanceState)
        initUIComponent()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Sent after the default back handling and tagged with this class, so subscribers can tell
        // which screen it came from.
        bus.send(BackKeyEvent(EventActivity::class))
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveInstanceState(outState)
    }

    private fun initArguments(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) return
        intent?.let {
            event = it.getParcelableExtra<Event>(KEY_EVENT)
            clearFrag = it.getBooleanExtra(KEY_CLEAR, false)
            transitionType = it.getSerializableExtra(KEY_TRANSITION_TYPE) as TransitionType?
        }
    }

    private fun initUIComponent() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lay the content out behind the system bars
            findViewById<View>(android.R.id.content).systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
        // After recreation the fragment manager has already restored the fragment, so adding
        // another here would stack a duplicate.
        if (supportFragmentManager.findFragmentById(R.id.container) != null) return
        val frag = EventFragment.create(event, clearFrag, transitionType)
        // commitNow adds the fragment synchronously, before onCreate returns.
        supportFragmentManager.beginTransaction()
            .add(R.id.container, frag)
            .commitNow()
    }
}
