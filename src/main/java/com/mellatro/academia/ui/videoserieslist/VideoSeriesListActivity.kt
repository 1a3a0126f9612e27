package com.mellatro.academia.ui.videoserieslist

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.github.yamamotoj.pikkel.Pikkel
import com.github.yamamotoj.pikkel.PikkelDelegate
import com.mellatro.academia.R
import com.mellatro.academia.extension.start
import com.mellatro.academia.ui.videoserieslist.data.VideoSeriesListType
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity
import io.github.inflationx.viewpump.ViewPumpContextWrapper

/**
 * Pikkel's delegate supplies the state property delegates and the
 * restoreInstanceState/saveInstanceState calls that copy them to and from a Bundle.
 */
class VideoSeriesListActivity : RxAppCompatActivity(), Pikkel by PikkelDelegate() {

    companion object {

        /**
         * Sentinel for "no featured category", used both as the launch default and as the fallback
         * when the extra is absent.
         */
        private const val INVALID_ID = -1L
        private const val KEY_TYPE = "type"
        private const val KEY_FEATURED_ID = "featuredId"

        /**
         * The type travels as its enum ordinal, so initArguments must rebuild it with
         * VideoSeriesListType.of.
         */
        fun start(fragment: Fragment, type: VideoSeriesListType, featuredCategoryId: Long = INVALID_ID) {
            Intent(fragment.requireContext(), VideoSeriesListActivity::class.java)
                .putExtra(KEY_TYPE, type.ordinal)
                .putExtra(KEY_FEATURED_ID, featuredCategoryId)
                .start(fragment)
        }
    }

    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(newBase?.let { ViewPumpContextWrapper.wrap(it) } ?: newBase)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_list)

        // State must be restored before initArguments and initUIComponents, so the fragment is
        // built from saved values after recreation.
        restoreInstanceState(savedInstanceState)
        initArguments(savedInstanceState)
        initUIComponents()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveInstanceState(outState)
    }

    private var type by state(VideoSeriesListType.MOOC)
    private var featuredCategoryId: Long by state(INVALID_ID)

    private fun initArguments(savedInstanceState: Bundle?) {
        if (savedInstanceState == null) {
            // A missing extra or null intent falls back to ordinal 0.
            type = VideoSeriesListType.of(intent?.getIntExtra(KEY_TYPE, 0) ?: 0)
            featuredCategoryId = intent?.getLongExtra(KEY_FEATURED_ID, INVALID_ID) ?: INVALID_ID
        }
    }

    private fun initUIComponents() {
        // After recreation the fragment manager already restores the fragment, so adding again
        // would stack a second copy.
        if (supportFragmentManager.findFragmentById(R.id.container) != null) return
        supportFragmentManager.beginTransaction().apply {
            add(R.id.container, VideoSeriesListFragment.create(type, featuredCategoryId))
            // commitNow applies the transaction synchronously, before onCreate returns.
            commitNow()
        }
    }
}
