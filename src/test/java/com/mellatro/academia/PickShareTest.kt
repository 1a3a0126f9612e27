/*
 * Follows picking and sharing from a series screen. After signing up, the test opens
 * VideoSeriesActivity for series 2 and taps pick. It runs the PickActivity started with a comment,
 * then checks the comment stored under the series link. It next checks the intents the series
 * screen starts for sharing: a view intent to twitter.com/share carrying text and url, and the
 * Facebook activity once its SDK is set up. Separately, the episode menu of VideoDetailActivity
 * must start a chooser wrapping a send intent.
 */
package com.mellatro.academia

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import androidx.viewpager.widget.ViewPager
import com.mellatro.academia.model.VideoSeries
import com.mellatro.academia.ui.common.data.ContextMenuRow.RowType
import com.mellatro.academia.ui.pick.PickActivity
import com.mellatro.academia.ui.videodetail.VideoDetailActivity
import com.mellatro.academia.ui.videoseries.VideoSeriesActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 5: pick a series with a comment, and share it to Twitter, Facebook and the system share sheet. */
class PickShareTest : AppTestBase() {

    @Test
    fun pickFromTheSeriesAndShareToTwitterAndFacebook() {
        val self = signUp()
        // The "video-series-id" extra selects series 2. Waiting for the pager's adapter lets the
        // series load before any button is tapped.
        val series = Robolectric.buildActivity(VideoSeriesActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), VideoSeriesActivity::class.java).putExtra("video-series-id", 2L)).setup().get()
        waitFor { series.findViewById<ViewPager>(R.id.pager).adapter != null }

        series.findViewById<View>(R.id.pick).tap()
        val pickIntent = shadowOf(series).nextStartedActivity
        assertEquals(PickActivity::class.java.name, pickIntent.component!!.className)
        val pick = Robolectric.buildActivity(PickActivity::class.java, pickIntent).setup().get()
        // The hint is tapped before text is typed into inputEdit. Tapping rightButton saves, and
        // the activity finishing ends the wait.
        pick.findViewById<View>(R.id.hintText).tap()
        pick.findViewById<EditText>(R.id.inputEdit).setText("意思決定の型が身につく")
        pick.findViewById<View>(R.id.rightButton).tap()
        waitFor { pick.isFinishing }
        // The store keys picks by the series link, so the comment is looked up under
        // VideoSeries.link(2).
        assertEquals("意思決定の型が身につく", server.store.user(self.uid)!!.picks[VideoSeries.link(2)])

        series.findViewById<View>(R.id.tweet).tap()
        val tweet = shadowOf(series).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, tweet.action)
        val uri = tweet.data!!
        assertEquals("twitter.com/share", uri.host + uri.path)
        val model = series(2)
        // The text joins the series' speakers and title with " / ", built from the same model
        // series(2) returns.
        assertEquals("${model.allSpeakersStr} / ${model.title}", uri.getQueryParameter("text"))
        assertEquals(VideoSeries.link(2), uri.getQueryParameter("url"))

        // the host installs the manifest's FacebookInitProvider, which initialises the SDK, and grants INTERNET
        Robolectric.setupContentProvider(com.facebook.internal.FacebookInitProvider::class.java)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET)
        series.findViewById<View>(R.id.share).tap()
        val fb = shadowOf(series).nextStartedActivity
        assertEquals("com.facebook.FacebookActivity", fb.component!!.className)
    }

    @Test
    fun episodeMenuSharesThroughTheSystemSheet() {
        member()
        val series = series(2)
        val activity = Robolectric.buildActivity(VideoDetailActivity::class.java, detailIntent(series, series.videos[0])).setup().get()
        // The menu is opened only after the player exists.
        waitFor { activity.player != null }
        activity.findViewById<View>(R.id.videoControllerMenu).tap()
        menu(activity, RowType.SERIES_SHARING)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser carries the send intent as EXTRA_INTENT, and that intent's text must end
        // with the series link.
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(VideoSeries.link(2)))
    }
}
