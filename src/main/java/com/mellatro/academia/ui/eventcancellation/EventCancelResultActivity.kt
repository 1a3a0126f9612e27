/*
 * Shows the outcome of an event cancellation by hosting EventCancelResultFragment for one event.
 * The companion start puts the event into the intent and launches with a scene transition from the
 * calling fragment. On first creation onCreate reads the event from the intent and adds the
 * fragment. On recreation Pikkel restores the event from the saved bundle and the fragment manager
 * restores the fragment. Back is redirected to the top screen for the current user.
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
import com.mellatro.academia.ui.top.TopActivity
import com.mellatro.academia.util.user.AcademiaUserManager
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.kodein
import org.kodein.di.generic.instance

class EventCancelResultActivity : RxAppCompatActivity(), KodeinAware,
    Pikkel by PikkelDelegate() {
    override fun attachBaseContext(newBase: Context?) {
        // Routes view inflation through ViewPump's interceptors, keeping the unwrapped context if
        // wrap yields null.
        super.attachBaseContext(newBase?.let { ViewPumpContextWrapper.wrap(it) ?: it })
    }

    override val kodein: Kodein by kodein()
    private val manager: AcademiaUserManager by instance()

    companion object {
        private const val KEY_EVENT = "event"

        fun start(fragment: Fragment, event: Event?) {
            val options = ActivityOptionsCompat.makeSceneTransitionAnimation(fragment.requireActivity())
            Intent(fragment.requireContext(), EventCancelResultActivity::class.java)
                .apply {
                    putExtra(KEY_EVENT, event)
                }
                .start(fragment, options)
        }
    }

    /**
     * Backed by Pikkel's state delegate, so it is written by saveInstanceState and read back by
     * restoreInstanceState.
     */
    private var event: Event? by state(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_event_cancel_result)

        // On recreation this fills event from the bundle, which is why initArguments then skips
        // the intent.
        restoreInstanceState(savedInstanceState)
        initArguments(savedInstanceState)
        // After recreation the fragment manager re-adds the earlier fragment itself, so adding
        // here again would stack a second copy.
        if (savedInstanceState == null) initUIComponent()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveInstanceState(outState)
    }

    override fun onBackPressed() {
        // super is not called, so back opens the top screen with the signed-in user rather than
        // just finishing.
        TopActivity.start(this, manager.self, true)
    }

    // region Initialization

    private fun initArguments(savedInstanceState: Bundle?) {
        if (savedInstanceState == null) {
            intent?.run {
                event = getParcelableExtra(KEY_EVENT)
            }
        }
    }

    private fun initUIComponent() {
        supportFragmentManager.beginTransaction().also {
            // commitNow attaches the fragment synchronously, before onCreate returns.
            it.add(R.id.container, EventCancelResultFragment.create(event))
        }.commitNow()
    }

    // endregion
}
