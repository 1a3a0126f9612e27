/*
 * Hosts a login flow in one fragment container. It reads a User from the launch intent, keeps it
 * across recreation through Pikkel state, and adds a login fragment on first creation. While the
 * activity is alive, it listens on the shared RxBus for WebViewEvent and stacks a web view
 * fragment for each event. Back presses pop fragments until one is left, and then finish the
 * activity.
 */
package com.mellatro.academia.ui.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import com.github.yamamotoj.pikkel.Pikkel
import com.github.yamamotoj.pikkel.PikkelDelegate
import com.google.android.material.R
import com.mellatro.academia.R as AppR
import com.mellatro.academia.extension.observeOnMainThread
import com.mellatro.academia.extension.start
import com.mellatro.academia.model.User
import com.mellatro.academia.ui.web.SimpleWebViewFragment
import com.mellatro.academia.util.observer.bus.RxBus
import com.mellatro.academia.util.observer.event.WebViewEvent
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import io.reactivex.rxkotlin.subscribeBy
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.kodein
import org.kodein.di.generic.instance

class NpLoginActivity : RxAppCompatActivity(), Pikkel by PikkelDelegate(), KodeinAware {

    override val kodein: Kodein by kodein()

    /**
     * Written to the bundle by saveInstanceState and read back by restoreInstanceState; stays null
     * until initArguments fills it from the intent.
     */
    private var user: User? by state(null)
    private val bus: RxBus by instance()

    override fun attachBaseContext(newBase: Context?) {
        // Wraps the context with ViewPump so view inflation goes through its interceptors; a null
        // newBase is passed on unchanged.
        super.attachBaseContext(newBase?.let { ViewPumpContextWrapper.wrap(it) } ?: newBase)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(AppR.layout.activity_np_login)

        // State is restored first so that user holds its saved value before initUIComponents hands
        // it to a new login fragment.
        restoreInstanceState(savedInstanceState)
        initArguments(savedInstanceState)
        initUIComponents()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveInstanceState(outState)
    }

    override fun onBackPressed() {
        // The first fragment is itself on the back stack, so a count of 1 means only it remains;
        // popping it would leave an empty container. With login plus a web view (count 2), back
        // pops the web view instead.
        if (supportFragmentManager.backStackEntryCount == 1) {
            finish()
        } else {
            supportFragmentManager.popBackStack()
        }
    }

    private fun initArguments(savedInstanceState: Bundle?) {
        // Only on a fresh start; on recreation, user already came from restored state.
        if (savedInstanceState == null) {
            user = intent?.getParcelableExtra(KEY_USER)
        }
    }

    private fun initUIComponents() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val contentView = findViewById<View>(android.R.id.content)
            // Lets content lay out behind the system bars while keeping the insets stable.
            contentView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        }
        // The subscription ends with the activity lifecycle through bindToLifecycle, and each
        // event is cast to WebViewEvent to read its uri.
        bus.toFilteredObservable(WebViewEvent::class)
            .bindToLifecycle(this)
            .observeOnMainThread()
            .subscribeBy(onNext = {
                showWebView((it as WebViewEvent).uri)
            })
        // After recreation, the fragment manager has already restored the fragment, so adding
        // another would stack a duplicate.
        if (supportFragmentManager.findFragmentById(R.id.container) != null) return
        supportFragmentManager.run {
            beginTransaction().apply {
                add(R.id.container, NpLoginFragment.create(user))
                addToBackStack(null)
                commit()
            }
        }
    }

    /**
     * Uses add rather than replace, so the fragment below stays in place, and back returns to it.
     */
    private fun showWebView(uri: Uri) {
        supportFragmentManager.run {
            beginTransaction().apply {
                add(
                    R.id.container,
                    SimpleWebViewFragment.create(
                        uri,
                        shouldClearCache = true
                    )
                )
                addToBackStack(null)
                commit()
            }
        }
    }

    companion object {

        private const val KEY_USER = "user"

        fun start(activity: Activity, user: User) {
            Intent(activity.applicationContext, NpLoginActivity::class.java)
                .putExtra(KEY_USER, user)
                .start(activity)
        }
    }
}
