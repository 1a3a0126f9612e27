/*
 * Shows an Event's ticket full-screen by hosting a TicketFragment in the container view. The event
 * arrives in the launching intent on first creation and is carried across recreation by the state
 * delegate, so restoring state must run before initArguments. The enter shared element callback
 * takes transition views from the fragment through findSharedView, and it also adds the system bar
 * backgrounds. The window brightness is forced to maximum.
 */
package com.mellatro.academia.ui.ticket

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.SharedElementCallback
import androidx.fragment.app.Fragment

import com.github.yamamotoj.pikkel.Pikkel
import com.github.yamamotoj.pikkel.PikkelDelegate
import com.mellatro.academia.R
import com.mellatro.academia.extension.transitionNameCompat
import com.mellatro.academia.extension.start
import com.mellatro.academia.model.Event

import io.github.inflationx.viewpump.ViewPumpContextWrapper

class TicketActivity : AppCompatActivity(), Pikkel by PikkelDelegate() {

    /**
     * Saved and restored through the PikkelDelegate, so it survives recreation without being read
     * from the intent again.
     */
    private var event by state<Event?>(null)

    override fun attachBaseContext(newBase: Context?) {
        // ViewPump wraps the context; a null base context is passed on unchanged.
        super.attachBaseContext(newBase?.let { ViewPumpContextWrapper.wrap(it) } ?: newBase)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ticket)
        restoreInstanceState(savedInstanceState)
        initArguments(savedInstanceState)
        initUIComponent()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveInstanceState(outState)
    }

    private fun initArguments(savedInstanceState: Bundle?) {
        if (savedInstanceState == null) {
            // Read only on first creation; after recreation the value restored by the state
            // delegate is kept.
            event = intent?.getParcelableExtra(KEY_EVENT)
        }
    }

    private fun initUIComponent() {
        // After recreation the fragment manager has already restored the fragment, so a second one
        // is added only when none is found.
        val restored = supportFragmentManager.findFragmentById(R.id.container) as? TicketFragment
        val fragment = restored ?: TicketFragment.create(event)
        if (restored == null) {
            // commitNow adds the fragment synchronously, so it is attached before the transition
            // asks it for shared views.
            supportFragmentManager.beginTransaction()
                .add(R.id.container, fragment)
                .commitNow()
        }
        setEnterSharedElementCallback(object : SharedElementCallback() {
            override fun onMapSharedElements(names: List<String>, views: MutableMap<String, View>) {
                // The default mapping is discarded; any name the fragment cannot match is skipped,
                // so that element does not animate.
                views.clear()
                for (name in names) {
                    // 前の画面からUIを持ってくる
                    val view = fragment.findSharedView(name)
                        ?: continue
                    views[name] = view
                }
                // Include the system bar backgrounds in the shared elements
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Each system bar background is registered under its own transition name so
                    // that it takes part in the transition.
                    findViewById<View>(android.R.id.statusBarBackground)
                        ?.let { views[it.transitionNameCompat] = it }
                    findViewById<View>(android.R.id.navigationBarBackground)
                        ?.let { views[it.transitionNameCompat] = it }
                }
            }
        })
        window.apply {
            // 画面の明るさを最大にする
            attributes = attributes.apply { screenBrightness = 1.0f }
        }
    }

    companion object {

        private const val KEY_EVENT = "event"

        /**
         * Launches the activity from a fragment, putting the Event in the intent extras that
         * initArguments reads back.
         */
        fun start(fragment: Fragment, event: Event) {
            Intent(fragment.requireContext(), TicketActivity::class.java).apply {
                putExtra(KEY_EVENT, event)
            }.start(fragment)
        }
    }
}
