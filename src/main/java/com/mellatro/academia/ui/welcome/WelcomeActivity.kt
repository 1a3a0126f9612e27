/*
 * Hosts the welcome flow in a single fragment container and keeps a back stack of fragments
 * stacked inside it. On first creation it adds the welcome fragment. While the activity is alive
 * it listens on the shared bus for web-view events and adds a full-screen web view fragment on
 * top. The back button pops that stack until only the first entry remains, then closes the
 * activity.
 */
package com.mellatro.academia.ui.welcome

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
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
import org.kodein.di.android.closestKodein
import org.kodein.di.generic.instance

class WelcomeActivity : RxAppCompatActivity(), KodeinAware {

    override val kodein by closestKodein()

    private val bus: RxBus by instance()

    // Life cycle
    override fun attachBaseContext(newBase: Context?) {
        // ViewPump wraps the base context so views inflated by this activity pass through its
        // interceptors; a null context is passed on unchanged.
        super.attachBaseContext(newBase?.let { ViewPumpContextWrapper.wrap(it) })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_welcome)

        initUIComponents()
    }

    override fun onBackPressed() {
        // The welcome fragment was added with addToBackStack, so a count of 1 means only it is
        // left. Popping it would leave the container empty, so the activity finishes instead. With
        // the welcome fragment plus one web view the count is 2, and back pops to the welcome
        // screen.
        if (supportFragmentManager.backStackEntryCount == 1) {
            finish()
        } else {
            supportFragmentManager.popBackStack()
        }
    }

    // Method
    private fun initUIComponents() {
        initStatusBar()

        // The subscription is disposed with the activity's lifecycle, and events are delivered on
        // the main thread, where the fragment transaction in showWebView runs.
        bus.toFilteredObservable(WebViewEvent::class)
            .bindToLifecycle(this)
            .observeOnMainThread()
            .subscribeBy {
                showWebView((it as WebViewEvent).uri)
            }

        // After recreation the fragment manager restores the container's fragment and back stack,
        // so the welcome fragment is added only when the container is empty.
        if (supportFragmentManager.findFragmentById(R.id.container) == null) supportFragmentManager.beginTransaction().apply {
            add(R.id.container, WelcomeFragment.create())
            addToBackStack(null)
        }.commit()
    }

    private fun initStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            findViewById<View>(android.R.id.content).apply {
                // Lets the content draw behind the status bar.
                systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            }
        }
    }

    private fun showWebView(uri: Uri) {
        supportFragmentManager.beginTransaction().apply {
            // The web view is added rather than replaced, so the welcome fragment stays underneath
            // and back returns to it.
            add(R.id.container, SimpleWebViewFragment.create(url = uri, noStatusBarMode = true))
            addToBackStack(null)
        }.commit()
    }

    companion object {

        fun start(fragment: Fragment) {
            Intent(fragment.requireContext(), WelcomeActivity::class.java).start(fragment)
        }

        fun start(activity: Activity) {
            // Builds the intent with the application context rather than the activity itself.
            Intent(activity.applicationContext, WelcomeActivity::class.java).start(activity)
        }
    }
}
