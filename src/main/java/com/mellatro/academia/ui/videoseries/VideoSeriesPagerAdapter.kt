/*
 * Pager adapter for a video series screen with an episode tab and a detail tab, in the order of
 * the Tab enum. Both fragments are built once at construction from the series model and settings,
 * and getItem returns those same instances. Only the visible page is resumed.
 */
package com.mellatro.academia.ui.videoseries

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.mellatro.academia.R
import com.mellatro.academia.model.VideoSeries
import com.mellatro.academia.model.VideoSeriesSetting
import com.mellatro.academia.params.VideoSeriesType

class VideoSeriesPagerAdapter(manager: FragmentManager, private val context: Context, private val model: VideoSeries, private val settings: VideoSeriesSetting) : FragmentPagerAdapter(manager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    /**
     * Declaration order sets the page positions: EPISODE is 0 and DETAIL is 1.
     */
    enum class Tab {
        EPISODE,
        DETAIL;

        companion object {
            fun of(index: Int): Tab {
                // Maps a position to a Tab by ordinal; any index outside 0..1 throws.
                return enumValues<Tab>()[index]
            }
        }
    }

    private lateinit var fragments: Map<Tab, Fragment>
    private val discriminator = model.type

    init {
        initTabs()
    }

    override fun getCount(): Int {
        // The count follows the enum, so a new Tab also needs a title branch and a fragment in
        // initTabs, or getValue throws.
        return enumValues<VideoSeriesPagerAdapter.Tab>().size
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return when(VideoSeriesPagerAdapter.Tab.of(position)) {
            VideoSeriesPagerAdapter.Tab.EPISODE -> {
                context.getString(R.string.video_series_episode_tab_title)
            }
            VideoSeriesPagerAdapter.Tab.DETAIL -> {
                // MOOC series get the detail title; every other series type gets the movie detail
                // title.
                when (discriminator) {
                    VideoSeriesType.MOOC -> context.getString(R.string.video_series_detail_tab_title)
                    else -> context.getString(R.string.video_series_movie_detail_tab_title)
                }
            }
        }
    }

    override fun getItem(position: Int): Fragment {
        return fragments.getValue(VideoSeriesPagerAdapter.Tab.of(position))
    }

    /**
     * エピソードタブのfragmentデータ更新用
     */
    fun updateEpisode(model: VideoSeries) {
        (fragments[Tab.EPISODE] as VideoSeriesEpisodeFragment).updateEpisode(model)
    }

    private fun initTabs() {
        fragments = mapOf(
            Tab.EPISODE to VideoSeriesEpisodeFragment.create(model, settings),
            Tab.DETAIL to VideoSeriesDetailFragment.create(model)
        )
    }
}
