/*
 * Hosts the event application screen. It reads an event and an application form from its launch
 * intent and keeps them across recreation through Pikkel state. It then places EventApplyFragment
 * in the container once. While its lifecycle allows, it also listens on the shared RxBus for
 * WebViewEvent and adds a SimpleWebViewFragment for each uri it receives. Callers open it through
 * start, which puts both values in the intent and hands it to startForResult with a request code
 * and scene-transition options.
 */
package com.mellatro.academia.ui.eventapplication

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.core.app.ActivityOptionsCompat
import androidx.fragment.app.Fragment
import com.github.yamamotoj.pikkel.Pikkel
import com.github.yamamotoj.pikkel.PikkelDelegate
import com.mellatro.academia.R
import com.mellatro.academia.extension.observeOnMainThread
import com.mellatro.academia.extension.startForResult
import com.mellatro.academia.model.Event
import com.mellatro.academia.model.EventApplicationForm
import com.mellatro.academia.ui.web.SimpleWebViewFragment
import com.mellatro.academia.util.observer.bus.RxBus
import com.mellatro.academia.util.observer.event.WebViewEvent
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import io.reactivex.rxkotlin.subscribeBy
import org.kodein.di.KodeinAware
import org.kodein.di.android.kodein
import org.kodein.di.generic.instance

class EventApplyActivity : RxAppCompatActivity(), Pikkel by PikkelDelegate(), KodeinAware {
    override val kodein by kodein()

    /**
     * Pikkel state is written by saveInstanceState and read back by restoreInstanceState, so after
     * recreation these hold their earlier values.
     */
    private var event by state<Event?>(null)
    private var form by state<EventApplicationForm?>(null)

    private val bus by instance<RxBus>()

    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(newBase?.let { ViewPumpContextWrapper.wrap(it) } ?: newBase)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_event_apply)
        // This has to run before initArguments and initUIComponent, because the fragment is built
        // from the restored event and form.
        restoreInstanceState(savedInstanceState)
        initArguments(savedInstanceState)
        initUIComponent()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveInstanceState(outState)
    }

    private fun initArguments(savedInstanceState: Bundle?) {
        // This runs only on a fresh start, since after recreation both values come from the
        // restored state instead.
        if (savedInstanceState == null) {
            intent?.let {
                event = it.getParcelableExtra(KEY_EVENT)
                form = it.getParcelableExtra(KEY_FORM)
            }
        }
    }

    private fun initUIComponent() {
        // bindToLifecycle ends this subscription with the activity, and the cast is needed because
        // the filtered stream's element type is not narrowed to WebViewEvent.
        bus.toFilteredObservable(WebViewEvent::class)
            .bindToLifecycle(this)
            .observeOnMainThread()
            .subscribeBy { showWebView((it as WebViewEvent).uri) }

        // After recreation the fragment manager brings back the earlier fragment, so adding only
        // when the container is empty avoids a second copy.
        if (supportFragmentManager.findFragmentById(com.google.android.material.R.id.container) == null) supportFragmentManager.beginTransaction().apply {
            add(
                com.google.android.material.R.id.container,
                EventApplyFragment.create(event, form)
            )
            commitNow()
        }
    }

    private fun showWebView(uri: Uri) {
        supportFragmentManager.beginTransaction().apply {
            // Using add rather than replace leaves the application fragment in place beneath the
            // web view.
            add(com.google.android.material.R.id.container, SimpleWebViewFragment.create(uri))
            commitNow()
        }
    }

    companion object {
        private const val KEY_EVENT = "event"
        private const val KEY_FORM = "form"

        fun start(fragment: Fragment, event: Event?, form: EventApplicationForm?, requestCode: Int) {
            // The transition options are taken from the fragment's host activity, which
            // requireActivity demands be attached.
            val options =
                ActivityOptionsCompat.makeSceneTransitionAnimation(fragment.requireActivity())
            fragment.requireContext().run {
                Intent(this, EventApplyActivity::class.java).apply {
                    putExtra(KEY_EVENT, event)
                    putExtra(KEY_FORM, form)
                }
            }.startForResult(fragment, requestCode, options)
        }
    }
}
