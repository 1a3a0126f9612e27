/*
 * Hosts a PickFragment built from a URL given in the launching intent. The URL lives in
 * Pikkel-backed state, so onCreate restores saved state before reading extras: on a fresh start it
 * comes from the intent, and after recreation from the bundle. The fragment is added only when the
 * container is empty, because the system re-adds existing fragments after recreation. The
 * companion start methods put the URL into the intent.
 */
package com.mellatro.academia.ui.pick

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityOptionsCompat
import androidx.fragment.app.Fragment
import com.github.yamamotoj.pikkel.Pikkel
import com.github.yamamotoj.pikkel.PikkelDelegate
import com.mellatro.academia.R
import com.mellatro.academia.extension.start
import io.github.inflationx.viewpump.ViewPumpContextWrapper

class PickActivity : AppCompatActivity(), Pikkel by PikkelDelegate() {
    private var url: String by state("")

    override fun attachBaseContext(newBase: Context?) {
        // Wraps the context so ViewPump's inflation interceptors apply; a null base is passed on
        // unchanged.
        val base = newBase?.let {
            ViewPumpContextWrapper.wrap(it)
        } ?: newBase
        super.attachBaseContext(base)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pick)

        restoreInstanceState(savedInstanceState)
        initArguments(savedInstanceState)
        initUIComponent()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveInstanceState(outState)
    }

    private fun initArguments(savedInstanceState: Bundle?) {
        // After recreation the URL was already restored from the bundle and must not be
        // overwritten.
        if (savedInstanceState != null) return
        val intent = intent ?: return
        // A missing extra gives an empty URL.
        url = intent.getStringExtra(KEY_URL).orEmpty()
    }

    private fun initUIComponent() {
        if (supportFragmentManager.findFragmentById(R.id.container) != null) return
        val transaction = supportFragmentManager.beginTransaction()
        transaction.add(R.id.container, PickFragment.create(url))
        // Runs the transaction synchronously, so the fragment exists once onCreate returns.
        transaction.commitNow()
    }

    companion object {
        private const val KEY_URL = "url"

        fun start(activity: Activity, url: String) {
            val intent = Intent(activity.applicationContext, PickActivity::class.java).apply {
                putExtra(KEY_URL, url)
            }
            intent.start(activity)
        }

        fun start(fragment: Fragment, url: String) {
            // Launching from a fragment also plays a scene transition animation from its activity.
            val options = ActivityOptionsCompat.makeSceneTransitionAnimation(fragment.requireActivity())
            val intent = Intent(fragment.requireContext(), PickActivity::class.java).apply {
                putExtra(KEY_URL, url)
            }
            intent.start(fragment, options)
        }
    }
}
