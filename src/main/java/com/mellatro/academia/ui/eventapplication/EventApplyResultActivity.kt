package com.mellatro.academia.ui.eventapplication

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.app.ActivityOptionsCompat
import androidx.fragment.app.Fragment
import com.github.yamamotoj.pikkel.Pikkel
import com.github.yamamotoj.pikkel.PikkelDelegate
import com.mellatro.academia.R
import com.mellatro.academia.extension.start as startWithIntent
import com.mellatro.academia.model.Event
import com.mellatro.academia.model.EventApplicationForm
import com.mellatro.academia.ui.top.TopActivity
import com.mellatro.academia.util.user.AcademiaUserManager
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import org.kodein.di.KodeinAware
import org.kodein.di.generic.instance
import org.kodein.di.android.kodein as closestKodein

class EventApplyResultActivity : RxAppCompatActivity(),
    Pikkel by PikkelDelegate(),
    KodeinAware {

    override val kodein by closestKodein()
    private val manager: AcademiaUserManager by instance()
    /**
     * Pikkel state delegates are written into the bundle by saveInstanceState and read back by
     * restoreInstanceState, so these survive recreation without going back to the intent.
     */
    private var event: Event? by state(null)
    private var form: EventApplicationForm? by state(null)

    override fun attachBaseContext(newBase: Context?) {
        // A null newBase is passed on as null, and if wrap returns null the unwrapped context is
        // used.
        super.attachBaseContext(newBase?.let { ViewPumpContextWrapper.wrap(it) ?: it })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_event_apply_result)
        // This must run before initArguments and initUIComponent, so a recreated screen keeps the
        // restored event and form.
        restoreInstanceState(savedInstanceState)
        initArguments(savedInstanceState)
        initUIComponent()
    }

    /**
     * Back never returns to the application screens. It opens the top screen with clearHistories set.
     */
    override fun onBackPressed() {
        TopActivity.start(this, manager.self, clearHistories = true)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveInstanceState(outState)
    }

    private fun initArguments(savedInstanceState: Bundle?) {
        // On recreation the values already came from the restored state, so the intent extras are
        // not read again.
        if (savedInstanceState != null) return
        intent?.let { intent ->
            event = intent.getParcelableExtra(KEY_EVENT)
            form = intent.getParcelableExtra(KEY_FORM)
        }
    }

    private fun initUIComponent() {
        // After recreation the fragment manager has already restored the fragment into the
        // container, so adding another would stack a duplicate.
        if (supportFragmentManager.findFragmentById(R.id.container) != null) return
        with(supportFragmentManager.beginTransaction()) {
            add(R.id.container,
                EventApplyResultFragment.create(
                    event = event,
                    form = form
                )
            )
            // commitNow adds the fragment synchronously, so it is in the container before onCreate
            // returns.
            commitNow()
        }
    }

    companion object {
        private const val KEY_EVENT = "event"
        private const val KEY_FORM = "form"

        /**
         * event and form may be null and are passed through as null extras. The fragment must be
         * attached, because requireActivity and requireContext throw otherwise.
         */
        fun start(fragment: Fragment, event: Event?, form: EventApplicationForm?) {
            val options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                fragment.requireActivity()
            )
            val intent = Intent(fragment.requireContext(), EventApplyResultActivity::class.java)
            with(intent) {
                putExtra(KEY_EVENT, event)
                putExtra(KEY_FORM, form)
            }
            // Uses the extension imported as startWithIntent, with the transition options built
            // above.
            intent.startWithIntent(fragment, options)
        }
    }
}
