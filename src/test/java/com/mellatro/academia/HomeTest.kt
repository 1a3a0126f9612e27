/*
 * These tests drive the home tab of TopActivity against the stub server. Each test launches the
 * top screen, finds the HomeFragment by its "HOME" tag, and waits until a row type it needs has
 * been laid out. Only then does it check the row order, the screen each tap or read-more opens, or
 * the effect of editing the stub store. rows() turns adapter view types back into RowType, so the
 * assertions compare whole row sequences. Tests that edit series or banner data in the store put
 * the old value back in a finally block, so the edit does not outlive the test.
 */
package com.mellatro.academia

import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.mellatro.academia.ui.event.EventActivity
import com.mellatro.academia.ui.eventlist.EventListActivity
import com.mellatro.academia.ui.home.HomeFragment
import com.mellatro.academia.ui.home.SimpleImageBannerFragment
import com.mellatro.academia.ui.homemore.HomeMoreListActivity
import com.mellatro.academia.ui.homemore.HomeMoreListFragment
import com.mellatro.academia.params.HomeReadMoreType
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import com.mellatro.academia.ui.mylist.MyListActivity
import com.mellatro.academia.ui.mylist.VideoViewingActivity
import com.mellatro.academia.ui.professor.ProfessorActivity
import com.mellatro.academia.ui.videodetail.VideoDetailActivity
import com.mellatro.academia.ui.videoseries.VideoSeriesActivity
import com.mellatro.academia.ui.videoserieslist.VideoSeriesListActivity
import com.mellatro.academia.ui.videoserieslist.data.VideoSeriesListType
import com.mellatro.academia.ui.web.SimpleWebView
import com.mellatro.academia.ui.home.data.HomeRow.RowType
import com.mellatro.academia.ui.top.TopActivity
import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubserver.Fav
import stubserver.Prog
import stubserver.a
import stubserver.n

/** The home tab on a tall screen, so every row is laid out. */
@Config(qualifiers = "w400dp-h6000dp")
class HomeTest : AppTestBase() {

    /**
     * requireView throws if the fragment has no view yet, so this is only called after launch has
     * created the home tab.
     */
    private fun homeList(top: TopActivity): RecyclerView =
        (top.supportFragmentManager.findFragmentByTag("HOME") as HomeFragment).requireView().findViewById(R.id.list)

    /**
     * Each position's view type is mapped back through RowType.of, giving the rows in display
     * order; the adapter must already be set, or the !! throws.
     */
    private fun rows(list: RecyclerView) = (0 until list.adapter!!.itemCount).map { RowType.of(list.adapter!!.getItemViewType(it)) }

    /** A user with series 2 in the my list and its first episode under way. */
    private fun launchWithLists(): TopActivity = launchTop { u ->
        server.store.user(u.uid)!!.apply {
            // store.next() gives the favourite a fresh id, so repeated launches do not collide.
            favs += Fav(server.store.next(), "VIDEO_SERIES", 2)
            // Progress is keyed by 1011 and refers to series 2, the same series as the favourite
            // above.
            progress[1011] = Prog(2, BigDecimal(40), server.store.now(), false)
        }
    }.first

    /**
     * MOOCS is the row that depends on the user's lists, so waiting for it means the user data has
     * arrived before the full order is compared.
     */
    @Test
    fun homeShowsTheSummaryAndTheUsersLists() {
        val list = homeList(launchWithLists())
        waitFor { RowType.MOOCS in rows(list) }
        // Twelve rows are expected, with FEATURED appearing twice and the two user-list rows,
        // MOOCS and VIEWINGS, at the end.
        assertEquals(listOf(RowType.TOPIC, RowType.EVENT, RowType.BANNER, RowType.PROFESSOR, RowType.FEATURED, RowType.FEATURED,
            RowType.TRENDING, RowType.PERSONALIZED, RowType.RECOMMEND, RowType.EVENT_VIDEO, RowType.MOOCS, RowType.VIEWINGS), rows(list))
    }

    @Test
    fun refreshBringsTheListsAUserStartedWithout() {
        // This user gets no favourites or progress, so the home starts without the user-list rows.
        val (top, self) = launchTop()
        val list = homeList(top)
        waitFor { RowType.EVENT_VIDEO in rows(list) }
        // With no lists, EVENT_VIDEO is the last row, where launchWithLists would have MOOCS and
        // VIEWINGS after it.
        assertEquals(RowType.EVENT_VIDEO, rows(list).last())
        // The favourite is written straight into the store after the first load; only the
        // onRefresh call below makes the home fetch it.
        server.store.user(self.uid)!!.favs += Fav(server.store.next(), "VIDEO_SERIES", 2)
        (top.supportFragmentManager.findFragmentByTag("HOME") as HomeFragment).onRefresh()
        waitFor { RowType.MOOCS in rows(list) }
    }

    /** Clicks the first [id] view inside the first row of [type] and gives the Intent it started. */
    private fun tap(top: TopActivity, list: RecyclerView, type: RowType, id: Int): android.content.Intent {
        // indexOf picks the first row of that type; if the type is absent it gives -1, the view
        // holder lookup returns null and the !! below throws.
        val position = rows(list).indexOf(type)
        // A view holder exists only for a laid-out row, which is why the class forces a
        // 6000dp-tall screen.
        list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(id).performClick()
        var next: android.content.Intent? = null
        // nextStartedActivity takes the intent off the shadow's queue, so polling keeps the first
        // one seen, and the next tap starts from an empty queue.
        waitFor { shadowOf(top).nextStartedActivity?.also { next = it } != null }
        return next!!
    }

    @Test
    fun eachTapOpensItsScreen() {
        val top = launchWithLists()
        val list = homeList(top)
        waitFor { RowType.MOOCS in rows(list) }
        // Each triple is a row type, the view clicked in it and the activity expected; the "$type"
        // message names the row that failed.
        listOf(
            Triple(RowType.TOPIC, R.id.parent_container, VideoSeriesActivity::class.java),
            Triple(RowType.EVENT, R.id.eventContainer, EventActivity::class.java),
            Triple(RowType.BANNER, R.id.bannerContainer, SimpleWebView::class.java),
            Triple(RowType.PROFESSOR, R.id.thumbnail, ProfessorActivity::class.java),
            Triple(RowType.FEATURED, R.id.moocContainer, VideoSeriesActivity::class.java),
            Triple(RowType.RECOMMEND, R.id.moocContainer, VideoSeriesActivity::class.java),
            Triple(RowType.MOOCS, R.id.moocContainer, VideoSeriesActivity::class.java),
            Triple(RowType.VIEWINGS, R.id.moocContainer, VideoDetailActivity::class.java)
        ).forEach { (type, id, screen) ->
            assertEquals("$type", screen.name, tap(top, list, type, id).component!!.className)
        }
    }

    @Test
    fun eachReadMoreOpensItsList() {
        val top = launchWithLists()
        val list = homeList(top)
        waitFor { RowType.MOOCS in rows(list) }
        fun seriesList(type: VideoSeriesListType) = VideoSeriesListActivity::class.java.name + "/" + type.ordinal
        listOf(
            RowType.EVENT to EventListActivity::class.java.name,
            RowType.FEATURED to seriesList(VideoSeriesListType.FEATURED),
            RowType.TRENDING to seriesList(VideoSeriesListType.TRENDING),
            RowType.PERSONALIZED to seriesList(VideoSeriesListType.PERSONALIZED),
            RowType.RECOMMEND to seriesList(VideoSeriesListType.MOOC),
            RowType.EVENT_VIDEO to seriesList(VideoSeriesListType.EVENT_ARCHIVE),
            RowType.MOOCS to MyListActivity::class.java.name,
            RowType.VIEWINGS to VideoViewingActivity::class.java.name
        ).forEach { (type, screen) ->
            val next = tap(top, list, type, R.id.readMore)
            // Only intents carrying "featuredId" get the "/type" suffix: a FEATURED read-more
            // gives VideoSeriesListActivity's name plus "/" plus FEATURED.ordinal, while
            // EventListActivity is compared by class name alone.
            val name = next.component!!.className + if (next.hasExtra("featuredId")) "/" + next.getIntExtra("type", -1) else ""
            assertEquals("$type", screen, name)
        }
    }

    @Test
    fun aTopicSeriesWithoutSpeakersShowsNoName() {
        @Suppress("UNCHECKED_CAST")
        val series = server.store.series.first { it.n("id") == 3L } as MutableMap<String, Any?>
        // The original speakers are kept so the finally block can restore the shared series entry.
        val speakers = series["speakers"]
        series["speakers"] = emptyList<Long>()
        try {
            val list = homeList(launchWithLists())
            waitFor { RowType.MOOCS in rows(list) }
            // The topic row holds its own nested RecyclerView; position 0 in it is the series
            // edited above.
            val topics = list.findViewHolderForAdapterPosition(rows(list).indexOf(RowType.TOPIC))!!.itemView.findViewById<RecyclerView>(R.id.articles_list)
            val row = topics.findViewHolderForAdapterPosition(0)!!.itemView
            assertEquals(series["title"], row.findViewById<TextView>(R.id.videoTitle).text.toString())
            // With an empty speakers list, the speaker label must be blank while the title still
            // shows.
            assertEquals("", row.findViewById<TextView>(R.id.speaker).text.toString())
        } finally { series["speakers"] = speakers }
    }

    @Test
    fun refreshedBannersOpenTheirNewLinkAndPastPagesLetTheirFragmentsGo() {
        @Suppress("UNCHECKED_CAST")
        val banner = server.store.data.a("banners")[0] as MutableMap<String, Any?>
        val link = banner["link"]
        try {
            val top = launchWithLists()
            val list = homeList(top)
            waitFor { RowType.MOOCS in rows(list) }
            fun pager() = list.findViewHolderForAdapterPosition(rows(list).indexOf(RowType.BANNER))!!.itemView.findViewById<ViewPager>(R.id.pager)
            val home = top.supportFragmentManager.findFragmentByTag("HOME") as HomeFragment
            // The current adapter is kept so the refresh can be detected by identity, not by
            // content.
            val shown = pager().adapter
            banner["link"] = "https://service.example/other"
            home.onRefresh()
            // The wait ends only when the pager holds a different adapter object, which means the
            // refreshed banners are bound.
            waitPlaying { pager().adapter !== shown }
            // The banner tap must carry the new link as the "uri" extra, not the link cached
            // before the refresh.
            assertEquals(Uri.parse("https://service.example/other"), tap(top, list, RowType.BANNER, R.id.bannerContainer).getParcelableExtra<Uri>("uri"))

            val first = home.childFragmentManager.fragments.filterIsInstance<SimpleImageBannerFragment>().first()
            // ten pages on, the first page's fragment is let go rather than kept detached
            repeat(10) { pager().currentItem = pager().currentItem + 1; shadowOf(Looper.getMainLooper()).idle() }
            // Being neither added nor detached means the fragment was removed, not merely detached
            // and kept.
            assertFalse(first.isAdded || first.isDetached)
        } finally { banner["link"] = link }
    }

    @Test
    fun readMoreListActivityHostsItsListFragment() {
        // nothing in the app starts it yet: opened with the Intent its start() builds
        val intent = android.content.Intent(RuntimeEnvironment.getApplication(), HomeMoreListActivity::class.java)
            .putExtra("type", HomeReadMoreType.TRENDING.ordinal)
        // setup() runs the activity through create, start and resume, so the fragment transaction
        // into R.id.container has been committed.
        val activity = Robolectric.buildActivity(HomeMoreListActivity::class.java, intent).setup().get()
        assertEquals(HomeMoreListFragment::class.java, activity.supportFragmentManager.findFragmentById(R.id.container)!!.javaClass)
    }
}
