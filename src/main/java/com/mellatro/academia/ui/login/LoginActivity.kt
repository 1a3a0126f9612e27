/*
 * Hosts the login flow in a single fragment container, beginning with the login fragment. It also
 * listens on the shared event bus for web view requests and stacks a web view fragment over the
 * login screen for each one. The login fragment itself is placed on the back stack, so back
 * handling treats one remaining entry as the login screen and closes the activity there.
 */
package com.mellatro.academia.ui.login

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

class LoginActivity : RxAppCompatActivity(), KodeinAware {

    companion object {
        fun start(fragment: Fragment) {
            Intent(fragment.requireContext(), LoginActivity::class.java).start(fragment)
        }

        fun start(activity: Activity) {
            Intent(activity.applicationContext, LoginActivity::class.java).start(activity)
        }
    }

    override val kodein by kodein()

    private val bus: RxBus by instance()

    override fun attachBaseContext(newBase: Context?) {
        // Wrapping the base context with ViewPump lets its inflation interceptors act on this
        // activity's views; a null context is passed through unwrapped.
        super.attachBaseContext(newBase?.let {
            ViewPumpContextWrapper.wrap(it)
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        initUIComponents()
    }

    override fun onBackPressed() {
        val fm = supportFragmentManager
        // The login fragment counts as the first entry, so with two entries (login plus a web
        // view) back pops the web view, and with one it finishes instead of leaving an empty
        // container.
        if (fm.backStackEntryCount > 1) {
            fm.popBackStack()
        } else {
            finish()
        }
    }

    private fun initUIComponents() {
        // Only WebViewEvent items get through; the subscription is disposed with the activity's
        // lifecycle, and each event adds one more web view.
        bus.toFilteredObservable(WebViewEvent::class)
            .bindToLifecycle(this)
            .observeOnMainThread()
            .subscribeBy(onNext = { showWebView((it as WebViewEvent).uri) })
        // On recreation the fragment manager restores the existing fragment, so this check stops a
        // second login fragment being added.
        if (supportFragmentManager.findFragmentById(R.id.container) == null) {
            val ft = supportFragmentManager.beginTransaction()
            ft.add(R.id.container, LoginFragment.create())
            ft.addToBackStack(null)
            ft.commit()
        }
    }

    private fun showWebView(uri: Uri) {
        val ft = supportFragmentManager.beginTransaction()
        // Added rather than replaced, so the login fragment stays underneath and back returns to
        // it.
        ft.add(R.id.container, SimpleWebViewFragment.create(uri, null, true))
        ft.addToBackStack(null)
        ft.commit()
    }
}
