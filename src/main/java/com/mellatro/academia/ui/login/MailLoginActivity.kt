/*
 * Hosts the mail login flow: it shows the mail login fragment in one container and stacks a web
 * view fragment on top whenever a WebViewEvent arrives on the bus. Back presses pop stacked
 * fragments until only the first is left, then close the activity.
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
import org.kodein.di.android.closestKodein
import org.kodein.di.generic.instance

class MailLoginActivity : RxAppCompatActivity(), KodeinAware {
    override val kodein by closestKodein()

    private val bus: RxBus by instance()

    companion object {
        // requireContext throws if the fragment is not attached, while the Activity overload
        // builds its intent from the application context.
        fun start(fragment: Fragment) = fragment.requireContext().let {
            Intent(it, MailLoginActivity::class.java).start(fragment)
        }

        fun start(activity: Activity) = Intent(activity.applicationContext, MailLoginActivity::class.java).start(activity)
    }

    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(newBase?.let { ViewPumpContextWrapper.wrap(it) } ?: newBase)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mail_login)
        initUIComponents()
    }

    override fun onBackPressed() {
        // The first fragment is itself on the back stack, so a count of 1 means only mail login is
        // showing, and popping it would empty the container. With a web view open the count is 2,
        // and back returns to login.
        if (supportFragmentManager.backStackEntryCount > 1) {
            supportFragmentManager.popBackStack()
        } else {
            finish()
        }
    }

    private fun initUIComponents() {
        // The bus subscription comes before the early return, so it is made on every creation,
        // including when the activity is recreated.
        bus.toFilteredObservable(WebViewEvent::class).bindToLifecycle(this)
            .observeOnMainThread()
            .subscribeBy(
                onNext = { event -> showWebView((event as WebViewEvent).uri) }
            )
        // On recreation the fragment manager has already restored the container, and adding again
        // would stack a second login fragment.
        if (supportFragmentManager.findFragmentById(R.id.container) != null) return
        supportFragmentManager.beginTransaction()
            .apply {
                add(R.id.container, MailLoginFragment.create())
                addToBackStack(null)
            }
            .commit()
    }

    private fun showWebView(uri: Uri) {
        supportFragmentManager.beginTransaction()
            .apply {
                add(R.id.container, SimpleWebViewFragment.create(uri, noStatusBarMode = true))
                addToBackStack(null)
            }
            .commit()
    }
}
