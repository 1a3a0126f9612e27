/*
 * Opens VideoSeriesActivity by series id and an optional episode number, where -1 means none, and
 * waits until its pager has an adapter. tab<T> finds one tab fragment inside the activity's single
 * top fragment. The first test stores progress on episode 1002, then checks play-latest, toggling
 * my list against the server store, the auto-play switch and the two kinds of speaker. The second
 * test deep-links to episodes 4 and 5 of series 2.
 */
package com.mellatro.academia

import android.content.Intent
import android.os.Looper
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.mellatro.academia.model.Video
import com.mellatro.academia.ui.common.view.AcUserItemView
import com.mellatro.academia.ui.professor.ProfessorActivity
import com.mellatro.academia.ui.profile.ProfileActivity
import com.mellatro.academia.ui.videodetail.VideoDetailActivity
import com.mellatro.academia.ui.videoseries.VideoSeriesActivity
import com.mellatro.academia.ui.videoseries.VideoSeriesDetailFragment
import com.mellatro.academia.ui.videoseries.VideoSeriesEpisodeFragment
import com.mellatro.academia.usecase.VideosFacade
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.kodein.di.generic.instance
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 2: a series with its episode and detail tabs, play latest, my list, auto-play, speakers, deep link to an episode. */
class VideoSeriesTest : AppTestBase() {

    /**
     * The tab fragments only exist once the pager has its adapter, so open waits for it.
     */
    private fun open(id: Long, episode: Int = -1): FragmentActivity = Robolectric.buildActivity(VideoSeriesActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), VideoSeriesActivity::class.java).putExtra("video-series-id", id).putExtra("video-episode-num", episode))
        .setup().get().also { a -> waitFor { a.findViewById<ViewPager>(R.id.pager).adapter != null } }

    /**
     * `single` at both levels throws unless there is exactly one top fragment and one tab of type
     * T.
     */
    private inline fun <reified T> FragmentActivity.tab(): T =
        supportFragmentManager.fragments.single().childFragmentManager.fragments.filterIsInstance<T>().single()

    @Test
    fun seriesTabsPlayLatestMyListAutoPlayAndSpeaker() {
        val self = member()
        val videos: VideosFacade by appKodein.instance()
        // Records progress on episode 1002 of series 1, so that episode counts as the last one
        // played.
        await(videos.progress(1, 1002, 60_000, 1_320_000).test()).assertComplete()
        val activity = open(1)
        val tabs = activity.findViewById<TabLayout>(R.id.tab)
        assertEquals(listOf(R.string.video_series_episode_tab_title, R.string.video_series_detail_tab_title).map { activity.getString(it) },
            (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        val episodes = activity.tab<VideoSeriesEpisodeFragment>().requireView().findViewById<RecyclerView>(R.id.list)
        // Series 1 lists three episodes.
        waitFor { episodes.all<android.widget.TextView>().count { it.id == R.id.episodeTitle } == 3 }

        // play the latest: the episode last played on the server
        activity.findViewById<android.view.View>(R.id.playButton).tap()
        val play = shadowOf(activity).nextStartedActivity
        assertEquals(VideoDetailActivity::class.java.name, play.component!!.className)
        // Play-latest opens episode 1002, the one given progress above.
        assertEquals(1002L, play.getParcelableExtra<Video>("currentVideo")!!.id)

        // my list on and off
        val user = server.store.user(self.uid)!!
        activity.findViewById<android.view.View>(R.id.favorite).tap()
        // The favorite shows up in the server store's user record.
        waitFor { user.favs.any { it.contentId == 1L } }
        // the app takes the answer in before the second tap
        val answered = System.currentTimeMillis() + 1000
        waitFor { System.currentTimeMillis() > answered }
        activity.findViewById<android.view.View>(R.id.favorite).tap()
        waitFor { user.favs.none { it.contentId == 1L } }

        // auto-play switch saved on the server
        val switch = episodes.all<SwitchCompat>().single { it.id == R.id.autoPlaySwitch }
        // Auto-play starts on, and turning it off is expected to clear autoPlay on the server.
        assertTrue(switch.isChecked)
        switch.isChecked = false
        waitFor { !user.autoPlay }

        // a speaker opens the professor, one who isn't a professor the profile
        val detail = activity.tab<VideoSeriesDetailFragment>().requireView().findViewById<RecyclerView>(R.id.list)
        // The detail tab shows two speakers: the first opens ProfessorActivity and the last opens
        // ProfileActivity.
        waitFor { detail.all<AcUserItemView>().size == 2 }
        detail.all<AcUserItemView>().first().tap()
        assertEquals(ProfessorActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        detail.all<AcUserItemView>().last().tap()
        assertEquals(ProfileActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun deepLinkOpensTheEpisodeUpToTheLastOne() {
        member()
        // Episode 4 of series 2 resolves to video 1014 and opens the player right away.
        val activity = open(2, 4)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(VideoDetailActivity::class.java.name, next.component!!.className)
        assertEquals(1014L, next.getParcelableExtra<Video>("currentVideo")!!.id)
        // Episode 5 starts no player, so 4 is the highest episode number the link accepts.
        val beyond = open(2, 5)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Safe calls keep the check from failing when nothing was started at all.
        assertFalse(shadowOf(beyond).peekNextStartedActivity()?.component?.className == VideoDetailActivity::class.java.name)
    }
}
