/*
 * Opens VideoDetailActivity for an episode and drives its comment list through taps and menus.
 * Each step is then checked in the server's comment store and in the bound rows. row() finds a
 * comment's row by its text and scrolls until it is bound, and messages() reads the texts of the
 * rows bound at the moment. Both depend on the tall screen configured above, so that many rows are
 * bound at once.
 */
package com.mellatro.academia

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mellatro.academia.ui.common.data.ContextMenuRow.RowType
import com.mellatro.academia.ui.videodetail.VideoDetailActivity
import com.mellatro.academia.ui.web.SimpleWebView
import com.mellatro.academia.usecase.VideosFacade
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.kodein.di.generic.instance
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment

/** Job 4: the comments under an episode: sort, next page, post, edit, delete, like, mute, report (a tall screen binds them all). */
@Config(qualifiers = "w411dp-h6000dp")
class CommentsTest : AppTestBase() {

    private fun open(seriesId: Long, at: Int): VideoDetailActivity {
        val series = series(seriesId)
        // The detail intent is built for the episode at index at of the fetched series.
        return Robolectric.buildActivity(VideoDetailActivity::class.java, detailIntent(series, series.videos[at])).setup().get()
    }

    private val VideoDetailActivity.list get() = findViewById<RecyclerView>(R.id.list)

    /** The bound comment row whose text is [message], scrolled into view. */
    private fun VideoDetailActivity.row(message: String): View {
        // A lambda so every check re-reads the bound rows, which change as the RecyclerView
        // recycles views.
        val rows = { list.all<TextView>().filter { it.id == R.id.contentsText } }
        waitFor { rows().isNotEmpty() }
        for (i in 0 until list.adapter!!.itemCount) {
            // Walks up the parents from the text view to the view whose parent is the list, which
            // is the row itself.
            rows().firstOrNull { it.text.toString() == message }?.let { t -> return generateSequence(t as View) { it.parent as? View }.first { it.parent == list } }
            // Scrolls one position further on each pass; after the adapter's last position the
            // search fails below.
            list.scrollToPosition(i); waitFor { true }
        }
        error("no comment $message")
    }

    /**
     * Runs the looper 50 ms first so a new page or reorder is bound before the texts are read.
     */
    private fun VideoDetailActivity.messages() = shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50)).let { list }.all<TextView>().filter { it.id == R.id.contentsText }.map { it.text.toString() }

    @Test
    fun postEditAndDeleteMineAndLoadTheNextPage() {
        val self = member()
        val videos: VideosFacade by appKodein.instance()
        // Eighteen comments on video 1013 of series 2 are posted before the screen opens; with the
        // one posted below there are 19.
        repeat(18) { await(videos.postComment(2, 1013, "メモ$it").test()).assertComplete() }
        val activity = open(2, 2)
        waitFor { activity.messages().isNotEmpty() }

        // post through the input
        activity.findViewById<View>(R.id.inputFooter).tap()
        activity.findViewById<EditText>(R.id.inputEdit).setText("とても参考になりました")
        activity.findViewById<View>(R.id.postButton).tap()
        // The post is checked first on the server, for this user and this video.
        waitFor { server.store.comments.any { it.videoId == 1013L && it.user == self.uid && it.message == "とても参考になりました" } }
        waitFor { "とても参考になりました" in activity.messages() }

        // 19 comments: the second page comes when the list reaches its end
        activity.list.scrollToPosition(activity.list.adapter!!.itemCount - 1)
        // Scrolls to the new end on every check, because each loaded page makes the list longer;
        // メモ0, the first one posted, is bound only after the next page loads.
        waitFor { "メモ0" in activity.messages().also { activity.list.scrollToPosition(activity.list.adapter!!.itemCount - 1) } }

        // edit, then delete, from the comment's menu
        activity.row("とても参考になりました").findViewById<View>(R.id.commentMenu).tap()
        menu(activity, RowType.COMMENT_EDIT)
        val input = activity.findViewById<EditText>(R.id.inputEdit)
        // Choosing edit fills the input with the comment's current text.
        assertEquals("とても参考になりました", input.text.toString())
        input.setText("とても参考になりました（追記）")
        activity.findViewById<View>(R.id.postButton).tap()
        waitFor { server.store.comments.any { it.message == "とても参考になりました（追記）" } }
        waitFor { "とても参考になりました（追記）" in activity.messages() }
        activity.row("とても参考になりました（追記）").findViewById<View>(R.id.commentMenu).tap()
        menu(activity, RowType.COMMENT_DEL)
        // The prefix check covers both the original and the edited text, so neither may remain.
        waitFor { server.store.comments.none { it.message.startsWith("とても参考になりました") } }
    }

    @Test
    fun sortLikeMuteAndReportOthers() {
        val self = member()
        val user = server.store.user(self.uid)!!
        val activity = open(1, 0)
        val first = "戦略・戦術・実行の整理がとても分かりやすかったです。"
        val second = "「捨てること」の具体例をもっと聞きたいです。"
        waitFor { activity.messages().size >= 2 }
        assertEquals(listOf(first, second), activity.messages().take(2)) // recommended: most reactions first

        // sort by newest from the popup
        activity.row(first)
        activity.all<View>().first { it.id == R.id.sortIcon && it.isShown }.tap()
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow!!.contentView.findViewById<View>(R.id.newestArea)
        val t = SystemClock.uptimeMillis()
        // A touch down and up at the area's origin selects the newest order in the popup.
        popup.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        popup.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0f, 0f, 0))
        // Newest first puts the second comment above the first.
        waitFor { activity.messages().take(2) == listOf(second, first) }

        // like and unlike
        val liked = { server.store.comments.first { it.message == first }.reactions["👍"]!!.contains(self.uid) }
        activity.row(first).findViewById<View>(R.id.likeIcon).tap()
        waitFor { liked() }
        // The count shows 3 once this user's like is added.
        waitFor { activity.row(first).findViewById<TextView>(R.id.likeCount).text.toString() == "3" }
        activity.row(first).findViewById<View>(R.id.likeIcon).tap()
        waitFor { !liked() }

        // report opens the help page
        activity.row(second).findViewById<View>(R.id.commentMenu).tap()
        menu(activity, RowType.COMMENT_REPORT)
        assertEquals(SimpleWebView::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // mute the commenter: the server keeps it and their comments leave the list
        activity.row(second).findViewById<View>(R.id.commentMenu).tap()
        // The adapter's count before the mute.
        val rows = activity.list.adapter!!.itemCount
        menu(activity, RowType.COMMENT_MUTE)
        // The user's mute list on the server gains 202.
        waitFor { 202L in user.mutes }
        // Exactly one row leaves the list after the mute.
        waitFor { activity.list.adapter!!.itemCount == rows - 1 }
    }
}
