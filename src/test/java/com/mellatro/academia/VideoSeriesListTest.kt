/*
 * Opens VideoSeriesListActivity for a VideoSeriesListType, sent as its ordinal with a featuredId
 * where -1 means none, and reads the titles from the bound rows. The first test adds 20 copies of
 * a stored series to the server to force a second page, then removes them in finally so the other
 * tests see the original store. The second test compares each type's titles, in order where it
 * matters, with titles looked up by id in the store.
 */
package com.mellatro.academia

import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import com.mellatro.academia.ui.videoseries.VideoSeriesActivity
import com.mellatro.academia.ui.videoserieslist.VideoSeriesListActivity
import com.mellatro.academia.ui.videoserieslist.data.VideoSeriesListType
import kotlinx.android.synthetic.main.row_video_list_moocs.view.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 1: the series list by type, its next page, and a tap that opens the series. */
class VideoSeriesListTest : AppTestBase() {

    private fun open(type: VideoSeriesListType, featured: Long = -1L) = Robolectric.buildActivity(VideoSeriesListActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), VideoSeriesListActivity::class.java).putExtra("type", type.ordinal).putExtra("featuredId", featured)).setup().get()

    /**
     * MOOC rows and archive rows use different title views, so both ids are accepted; the text is
     * trimmed before comparing.
     */
    private fun titles(list: RecyclerView) = list.all<android.widget.TextView>().filter { it.id == R.id.moocTitle || it.id == R.id.archiveTitle }.map { it.text.toString().trim() }

    @Test
    fun moocListLoadsTheNextPageAndATapOpensTheSeries() {
        signUp()
        // 20 more MOOCs on the server, so the list has a second page of 18
        val extra = (1..20).map { server.store.series[0] + mapOf("id" to 900L + it, "title" to "追加講座$it", "published" to -100L - it) }
        val all = server.store.series as MutableList
        all += extra
        try {
            val activity = open(VideoSeriesListType.MOOC)
            val list = activity.findViewById<RecyclerView>(R.id.list)
            waitFor { (list.adapter?.itemCount ?: 0) >= 19 }
            // 18 series rows plus one loading row make 19.
            assertEquals(19, list.adapter!!.itemCount) // 18 and the loading row
            list.scrollToPosition(18)
            // Scrolling to the loading row fetches the next page, which grows the list to 23.
            waitFor { list.adapter!!.itemCount == 23 }
            // Field 1 of a space-split log line is the path, as in "GET path status"; both page
            // requests use the same path.
            assertEquals(listOf("/v1/video-series/moocs", "/v1/video-series/moocs"), server.log.filter { "video-series/moocs" in it }.takeLast(2).map { it.split(" ")[1] })
            list.scrollToPosition(0)
            waitFor { titles(list).isNotEmpty() }
            val first = list.findViewHolderForAdapterPosition(0)!!.itemView
            first.moocContainer.tap()
            val next = shadowOf(activity).nextStartedActivity
            assertEquals(VideoSeriesActivity::class.java.name, next.component!!.className)
            // The first row after the reload is series 3.
            assertEquals(3L, next.getLongExtra("video-series-id", 0))
        } finally {
            // The copies are removed even when an assertion fails, since the store outlives the
            // test.
            all.removeAll(extra)
        }
    }

    @Test
    fun eachTypeShowsItsOwnSeries() {
        signUp()
        fun shown(type: VideoSeriesListType, featured: Long = -1L): List<String> {
            val list = open(type, featured).findViewById<RecyclerView>(R.id.list)
            waitFor { (list.adapter?.itemCount ?: 0) > 0 }
            waitFor { titles(list).size == list.adapter!!.itemCount }
            return titles(list)
        }
        val byId = server.store.series.associate { it["id"] as Long to it["title"] as String }
        // The archive shows series 5 and 4 in that order; featured with id 1 shows 2, 5 and 1.
        assertEquals(listOf(5L, 4L).map { byId[it] }, shown(VideoSeriesListType.EVENT_ARCHIVE))
        assertEquals(listOf(2L, 5L, 1L).map { byId[it] }, shown(VideoSeriesListType.FEATURED, 1L))
        // Trending and personalized are checked only by count, five each.
        assertEquals(5, shown(VideoSeriesListType.TRENDING).size)
        assertEquals(5, shown(VideoSeriesListType.PERSONALIZED).size)
    }
}
