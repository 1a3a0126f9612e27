/*
 * Tests the notices tab of the top activity against the server's store. openNotices lets a test
 * add notices before launch and selects navigation item 3. messages reads the text of each
 * laid-out notice row. The first test covers listing, the read mark the screen sends back and the
 * link tap. The second covers paging at the bottom of the list and a refresh called straight on
 * the fragment's onRefresh.
 */
package com.mellatro.academia

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.mellatro.academia.ui.notice.NoticeFragment
import com.mellatro.academia.ui.top.TopActivity
import com.mellatro.academia.ui.videoseries.VideoSeriesActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubserver.Notif

@Config(qualifiers = "w400dp-h6000dp")
class NoticeTest : AppTestBase() {

    private fun openNotices(before: (stubserver.User) -> Unit = {}): Pair<TopActivity, stubserver.User> {
        val (top, self) = launchTop { before(server.store.user(it.uid)!!) }
        top.topNavigation.currentItem = 3
        waitFor { true }
        return top to server.store.user(self.uid)!!
    }

    private fun fragment(top: TopActivity) = top.supportFragmentManager.findFragmentByTag("NOTIFICATIONS") as NoticeFragment

    private fun list(top: TopActivity): RecyclerView = fragment(top).requireView().findViewById(R.id.list)

    private fun messages(list: RecyclerView) = (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView?>(R.id.notificationContents)?.text?.toString() }

    /**
     * Counts notices that are either addressed to everyone (null user) or to this user, and that
     * are newer than the user's readAt. The count reaches zero once the screen has reported
     * reading.
     */
    private fun unreadCount(user: stubserver.User) = server.store.notifs.count { (it.user == null || it.user == user.id) && it.at.isAfter(user.readAt) }

    @Test
    fun noticesAreListedMarkedReadAndFollowTheirLink() {
        val (top, user) = openNotices()
        val list = list(top)
        waitFor { messages(list).size == 3 }
        assertEquals("イベント「新規事業の立ち上げ方」の申し込み受付を開始しました", messages(list).first())
        // the read status went to the server
        waitFor { unreadCount(user) == 0 }

        // Tapping the third row's container must start VideoSeriesActivity; nextStartedActivity
        // takes the intent Robolectric recorded.
        list.getChildAt(2).findViewById<View>(R.id.informationContainer).performClick()
        val next = shadowOf(top).nextStartedActivity
        assertEquals(VideoSeriesActivity::class.java.name, next.component!!.className)
    }

    @Test
    fun noticesLoadMoreAndRefresh() {
        // Twenty notices for this user, dated 20 + it days back, so "お知らせ 19" is the oldest and is
        // expected last.
        val (top, user) = openNotices { u ->
            repeat(20) { server.store.notifs += Notif(server.store.next(), u.id, "お知らせ $it", null, server.store.now().minusDays(20L + it)) }
        }
        val list = list(top)
        // At least 18 of the 23 rows (3 from the default data plus the 20 added) appear before
        // scrolling. Scrolling 10000px down then reaches the bottom, where the rest are loaded.
        waitFor { messages(list).size >= 18 }
        list.scrollBy(0, 10000)
        waitFor { messages(list).size == 23 }
        assertEquals("お知らせ 19", messages(list).last())

        // The new notice is the newest, so after the refresh it must head the list.
        server.store.notify(user.id, "新しいお知らせ", null)
        fragment(top).onRefresh()
        // the refreshed first page, then the page that follows it at the bottom
        waitFor { messages(list).firstOrNull() == "新しいお知らせ" && messages(list).size == 24 }
    }
}
