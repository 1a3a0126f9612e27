/*
 * Hosts the registration flow in a single container. On first creation it adds the registration
 * fragment to the back stack. For as long as the activity's lifecycle allows, it listens on the
 * shared bus for web view events and stacks a web view fragment over the current screen for each
 * one. Back presses pop these stacked fragments until only the first remains, and then close the
 * activity.
 */
package com.mellatro.academia.ui.registration

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.mellatro.academia.R
import com.mellatro.academia.extension.observeOnMainThread
import com.mellatro.academia.extension.start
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

class RegistrationActivity : RxAppCompatActivity(), KodeinAware {

    override val kodein by kodein()

    private val bus by instance<RxBus>()

    companion object {
        // requireContext throws if the fragment is not attached, so call this only while the
        // fragment is attached.
        fun start(fragment: Fragment) {
            val intent = Intent(fragment.requireContext(), RegistrationActivity::class.java)
            intent.start(fragment)
        }
        
        fun start(activity: Activity) {
            val intent = Intent(activity.applicationContext, RegistrationActivity::class.java)
            intent.start(activity)
        }
    }

    override fun attachBaseContext(newBase: Context?) {
        // A null base context is passed on unwrapped.
        super.attachBaseContext(newBase?.let { ViewPumpContextWrapper.wrap(it) })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_registration)

        initUIComponents();
    }

    override fun onBackPressed() {
        // The first fragment is also on the back stack, so a count of 1 means only the
        // registration screen is left, and popping it would leave an empty container. For example,
        // registration plus one web view gives 2, so back removes the web view.
        if (supportFragmentManager.backStackEntryCount > 1) {
            supportFragmentManager.popBackStack()
        } else {
            finish()
        }
    }

    private fun initUIComponents() {

        // The subscription is disposed with the activity's lifecycle and delivered on the main
        // thread, where the fragment transaction in showWebView must run.
        bus.toFilteredObservable(WebViewEvent::class)
            .bindToLifecycle(this)
            .observeOnMainThread()
            .subscribeBy(onNext = {
                showWebView((it as WebViewEvent).uri)
            })

        // After recreation the fragment manager has already restored the container's fragment, so
        // this check stops a second registration fragment from being added.
        if (supportFragmentManager.findFragmentById(R.id.container) == null) supportFragmentManager.beginTransaction().apply {
            add(R.id.container, RegistrationFragment.create())
            addToBackStack(null)
            commit()
        }
    }

    private fun showWebView(uri: Uri) {
        supportFragmentManager.beginTransaction().apply {
            // Every event adds a new fragment, so repeated events stack several web views, and
            // each one needs its own back press.
            add(R.id.container, SimpleWebViewFragment.create(uri, noStatusBarMode = true))
            addToBackStack(null)
            commit()
        }
    }
}
