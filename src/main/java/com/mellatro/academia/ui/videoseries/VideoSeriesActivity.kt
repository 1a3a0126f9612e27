/*
 * Hosts a VideoSeriesFragment for one series, opened through the start helpers with a series id
 * and optionally an episode number. onCreate first restores the Pikkel-backed state, then reads
 * the intent extras only on a fresh launch, then adds the fragment only if the container is empty.
 * A recreated activity therefore keeps both its saved ids and its existing fragment.
 * Swipe-to-close is attached last through Slidr, and its handle is kept in slidrInterface.
 */
package com.mellatro.academia.ui.videoseries

import android.app.Activity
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
import com.mellatro.academia.extension.slidrAttach
import com.mellatro.academia.extension.start
import com.r0adkll.slidr.model.SlidrInterface

import io.github.inflationx.viewpump.ViewPumpContextWrapper

class VideoSeriesActivity : AppCompatActivity(), Pikkel by PikkelDelegate() {

    var slidrInterface: SlidrInterface? = null

    /**
     * Pikkel state, so saveInstanceState and restoreInstanceState carry it across recreation; it
     * stays 0 if the intent had no id.
     */
    private var videoSeriesId: Long by state(0L)
    /**
     * Stays -1 when the activity was started by an overload that takes no episodeNum.
     */
    private var videoEpisodeNum: Int by state(-1)

    companion object {

        private const val KEY_VIDEO_SERIES_ID = "video-series-id"
        private const val KEY_VIDEO_EPISODE_NUM = "video-episode-num"

        // Only the id extra is put, so initArguments falls back to -1 for the episode number.
        fun start(fragment: Fragment, id: Long, sharedViews: List<View> = emptyList()) {
            val activity = fragment.requireActivity()

            val pairs = fragment.createSharedElements(sharedViews)
            val options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, *pairs)

            Intent(fragment.requireContext(), VideoSeriesActivity::class.java).apply {
                putExtra(KEY_VIDEO_SERIES_ID, id)
            }.start(fragment, options)
        }

        fun start(fragment: Fragment, id: Long, episodeNum: Int, sharedViews: List<View> = emptyList()) {
            val activity = fragment.requireActivity()

            val pairs = fragment.createSharedElements(sharedViews)
            val options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, *pairs)

            Intent(fragment.requireContext(), VideoSeriesActivity::class.java).apply {
                putExtra(KEY_VIDEO_SERIES_ID, id)
                putExtra(KEY_VIDEO_EPISODE_NUM, episodeNum)
            }.start(fragment, options)
        }

        // Variant for activity callers; the intent is built on the application context.
        fun start(activity: Activity, id: Long, sharedViews: List<View> = emptyList()) {
            val pairs = activity.createSharedElements(sharedViews)
            val options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, *pairs)

            Intent(activity.applicationContext, VideoSeriesActivity::class.java).apply {
                putExtra(KEY_VIDEO_SERIES_ID, id)
            }.start(activity, options)
        }

    }

    override fun attachBaseContext(newBase: Context?) {
        // Wraps the base context with ViewPump so view inflation goes through its interceptors; a
        // null base is passed on as is.
        super.attachBaseContext(newBase?.let { ViewPumpContextWrapper.wrap(it) } ?: newBase)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_series)

        // Restoring must come before initUIComponents, which reads videoSeriesId and
        // videoEpisodeNum to create the fragment.
        restoreInstanceState(savedInstanceState)
        initArguments(savedInstanceState)
        initUIComponents()

        slidrInterface = slidrAttach()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveInstanceState(outState)
    }

    private fun initArguments(savedInstanceState: Bundle?) {
        if (savedInstanceState == null) {
            // The null-safe fallbacks match the missing-extra defaults: 0 for the id and -1 for
            // the episode.
            videoSeriesId = intent?.getLongExtra(KEY_VIDEO_SERIES_ID, 0) ?: 0
            videoEpisodeNum = intent?.getIntExtra(KEY_VIDEO_EPISODE_NUM, -1) ?: -1
        }
    }

    private fun initUIComponents() {

        // After recreation the FragmentManager has already restored the fragment in the container,
        // and adding again would stack a second copy.
        if (supportFragmentManager.findFragmentById(R.id.container) == null) supportFragmentManager.beginTransaction().apply {

            add(R.id.container, VideoSeriesFragment.create(videoSeriesId, videoEpisodeNum))

            // commitNow adds the fragment synchronously, so it is in place before onCreate goes on
            // to attach Slidr.
            commitNow()

        }

    }

}
