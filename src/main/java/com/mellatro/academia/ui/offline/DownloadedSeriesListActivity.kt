/*
 * Shows the list of downloaded series by hosting a single fragment in R.id.container. Other
 * screens open it from a fragment through the companion's start, which uses a scene-transition
 * animation with optional shared views. The base context is wrapped by ViewPump, and instance
 * state is saved and restored through the Pikkel delegate. The fragment is added only on first
 * creation, because after recreation the fragment manager restores it.
 */
package com.mellatro.academia.ui.offline

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityOptionsCompat
import androidx.fragment.app.Fragment
import com.github.yamamotoj.pikkel.Pikkel
import com.github.yamamotoj.pikkel.PikkelDelegate
import com.mellatro.academia.R
import com.mellatro.academia.extension.createSharedElements
import com.mellatro.academia.extension.start
import io.github.inflationx.viewpump.ViewPumpContextWrapper

class DownloadedSeriesListActivity : AppCompatActivity(), Pikkel by PikkelDelegate() {

    companion object {
        /**
         * With the default empty list, the transition has no shared elements.
         */
        fun start(fragment: Fragment,
                  sharedViews: List<View> = emptyList()) {
            val activity = fragment.requireActivity()
            val sharedElements = fragment.createSharedElements(sharedViews)
            val options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, *sharedElements)
            Intent(fragment.requireContext(), DownloadedSeriesListActivity::class.java).start(fragment, options)
        }
    }

    override fun attachBaseContext(newBase: Context?) {
        // A null base context is passed through unwrapped.
        super.attachBaseContext(newBase?.let { ViewPumpContextWrapper.wrap(it) } ?: newBase)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_downloaded_series_list)
        restoreInstanceState(savedInstanceState)
        // After recreation the fragment manager has already restored the fragment, so adding it
        // again would place a second copy in the container.
        if (savedInstanceState == null) initUIComponent()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveInstanceState(outState)
    }

    private fun initUIComponent() {
        supportFragmentManager.beginTransaction().apply {
            add(R.id.container, DownloadedSeriesListFragment.create())
            // commitNow applies the transaction immediately, so the fragment is attached before
            // onCreate returns.
            commitNow()
        }
    }

}
