/*
 * Supplies the pages for a series pager that has a single episode tab. The tab fragment is created
 * once in init and kept in a map, so getItem hands back the same instance each time it is asked.
 * updateEpisodeOffline uses that same instance to reinitialise the episode list.
 */
package com.mellatro.academia.ui.videoseries

import android.content.Context

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.mellatro.academia.R

class OfflineVideoSeriesPagerAdapter(
        private val videoSeriesId: Long,
        manager: FragmentManager,
        private val context: Context
) : FragmentPagerAdapter(manager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    /**
     * Filled by initTabs from init, before any page can be requested.
     */
    private lateinit var fragments: Map<Tab, Fragment>

    enum class Tab {
        EPISODE;

        companion object {

            fun of(index: Int) = values()[index]

        }
    }

    override fun getCount() = Tab.values().size

    override fun getPageTitle(position: Int): CharSequence {
        return when(Tab.of(position)) {
            Tab.EPISODE -> context.getString(R.string.video_series_episode_tab_title)
        }
    }

    override fun getItem(position: Int): Fragment {
        return fragments.getValue(Tab.of(position))
    }

    /**
     * The cast holds because initTabs maps EPISODE to a VideoSeriesEpisodeFragment.
     */
    fun updateEpisodeOffline() {
        (fragments[Tab.EPISODE] as VideoSeriesEpisodeFragment).initListParams()
    }

    init {
        initTabs()
    }

    private fun initTabs() {

        fragments = mapOf(
                Tab.EPISODE to VideoSeriesEpisodeFragment.create(videoSeriesId))

    }

}
