/*
 * Hosts the downloaded-episode list screen for one video series. The companion's start builds an
 * intent carrying the title and series id. onCreate restores saved state, reads those extras only
 * on first launch, then adds the list fragment once. Both values are Pikkel state, so they survive
 * recreation.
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

class DownloadedEpisodeListActivity : AppCompatActivity(), Pikkel by PikkelDelegate() {

    private var videoSeriesId by state(0L)
    private var screenTitle by state("")

    override fun attachBaseContext(newBase: Context?) {
        // Wraps the base context with ViewPump, falling back to the unwrapped context if wrap
        // yields null.
        super.attachBaseContext(newBase?.run { ViewPumpContextWrapper.wrap(this) ?: this })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_downloaded_episode)
        // Restoring must come before initArguments, which skips the intent when state exists, so
        // the saved values are kept on recreation.
        restoreInstanceState(savedInstanceState)
        initArguments(savedInstanceState)
        initUIComponent()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveInstanceState(outState)
    }

    private fun initArguments(savedInstanceState: Bundle?) {
        if (savedInstanceState == null) {
            // Missing extras fall back to id 0 and an empty title.
            videoSeriesId = intent?.getLongExtra(KEY_VIDEO_SERIES_ID, 0L) ?: 0L
            screenTitle = intent?.getStringExtra(KEY_TITLE) ?: ""
        }
    }

    private fun initUIComponent() {
        // After recreation the fragment manager has already restored the fragment, and adding it
        // again would stack a duplicate.
        if (supportFragmentManager.findFragmentById(R.id.container) != null) return
        supportFragmentManager.beginTransaction()
            .add(R.id.container, DownloadedEpisodeListFragment.create(screenTitle, videoSeriesId))
            .commitNow()
    }

    companion object {
        private const val KEY_VIDEO_SERIES_ID = "video-series-id"
        private const val KEY_TITLE = "title"

        fun start(
            fragment: Fragment,
            title: String,
            id: Long,
            sharedViews: List<View> = emptyList(),
        ) {
            fragment.requireActivity().run {
                // Shared views become transition pairs. With the default empty list, the scene
                // animation has no shared elements.
                val sharedElements = fragment.createSharedElements(sharedViews)
                val options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                    this,
                    *sharedElements
                )
                val context = fragment.requireContext()
                val intent = Intent(context, DownloadedEpisodeListActivity::class.java)
                    .putExtra(KEY_TITLE, title)
                    .putExtra(KEY_VIDEO_SERIES_ID, id)
                intent.start(fragment, options)
            }
        }
    }
}
