/*
 * Plays episodes of series 1 in VideoDetailActivity, using the shared helpers: player reads the
 * ExoPlayer by reflection, playing is its current media URI, menu taps context-menu rows, and
 * waitPlaying advances the main looper in 100 ms steps while it polls. The tests cover quality and
 * rate changes, seeking, moving between episodes, orientation, the pay wall for a guest and the
 * last episode's end. Progress is checked in the server store's user record, or in the local row
 * for a download. Each expected percentage is the seek position divided by the episode's 18-minute
 * duration.
 */
package com.mellatro.academia

import android.content.pm.ActivityInfo
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.google.android.exoplayer2.Player
import com.mellatro.academia.model.DownloadVideo
import com.mellatro.academia.params.DownloadState
import com.mellatro.academia.params.PlayBackRateType
import com.mellatro.academia.ui.common.data.ContextMenuRow.RowType
import com.mellatro.academia.ui.common.widget.MoocPlayerView
import com.mellatro.academia.ui.guidance.AcademiaGuidanceActivity
import com.mellatro.academia.ui.videodetail.VideoDetailActivity
import com.mellatro.academia.usecase.DownloadMovieFacade
import com.mellatro.academia.util.user.AcademiaUserManager
import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.kodein.di.generic.instance
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Job 3: the player screen of an episode: HLS URL by quality, controls, episodes, progress, pay wall. */
class VideoDetailTest : AppTestBase() {

    private fun View.button(id: Int) = findViewById<View>(id)

    @Test
    fun playerPlaysTheEpisodeAndReportsProgress() {
        // member() marks the account as MEMBER in the server store and has the app re-read it.
        val self = member()
        val user = server.store.user(self.uid)!!
        val series = series(1)
        val controller = Robolectric.buildActivity(VideoDetailActivity::class.java, detailIntent(series, series.videos[0])).setup()
        val activity = controller.get()
        val screen = activity.findViewById<MoocPlayerView>(R.id.moocPlayer)
        // The player exists once the activity has built its video view.
        waitFor { activity.player != null }
        // the episode's HLS URL for the stored quality (auto), fetched from the server through the app's HLS client
        assertEquals(series.videos[0].urls.default, activity.playing)
        // ready: the app has moved it to the stored progress (none yet)
        waitPlaying { "GET /hls/1001/master.m3u8 200" in server.log && activity.player!!.playbackState == Player.STATE_READY }
        // 1,080,000 ms; every progress percentage below is measured against this value.
        assertEquals(18 * 60_000L, activity.player!!.duration)

        // Each tap toggles playWhenReady, so two taps pause and then resume.
        screen.button(R.id.playController).tap()
        assertFalse(activity.player!!.playWhenReady)
        screen.button(R.id.playController).tap()
        assertTrue(activity.player!!.playWhenReady)

        // playback rate 1.5 from the dialog, kept by the user manager
        screen.button(R.id.playbackRate).tap()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Row 3 of the rate dialog is the 1.5 choice, as the next assertions check.
        dialog.listView.performItemClick(dialog.listView, 3, 3)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).tap()
        val manager: AcademiaUserManager by appKodein.instance()
        assertEquals(PlayBackRateType.ONE_POINT_FIFTY, manager.playbackRate)
        assertEquals(1.5f, activity.player!!.playbackParameters.speed)

        // 540,000 ms is 9 minutes, half of the 18-minute episode.
        screen.onSeekStopTrackingTouch(540_000)
        assertEquals(540_000L, activity.player!!.currentPosition)

        // quality HIGH from the menu goes on from the position at the same rate
        screen.button(R.id.videoControllerMenu).tap()
        menu(activity, RowType.VIDEO_QUALITY)
        menu(activity, RowType.VIDEO_QUALITY_HIGH)
        assertEquals(series.videos[0].urls.high, activity.playing)
        // The range allows up to a minute of playback after the switch, while it must not fall
        // back to the start.
        assertTrue(activity.player!!.currentPosition in 540_000L..600_000L)
        assertEquals(1.5f, activity.player!!.playbackParameters.speed)
        waitPlaying { activity.player!!.duration > 0 }

        // next episode: progress of the one left goes to the server (50 %)
        screen.button(R.id.playController).tap()
        screen.onSeekStopTrackingTouch(540_000)
        screen.button(R.id.forward).tap()
        assertEquals(series.videos[1].urls.high, activity.playing)
        waitFor { user.progress[1001L] != null }
        // 540,000 / 1,080,000 gives 50; setScale(2) is needed because BigDecimal equals also
        // compares scale.
        assertEquals(BigDecimal("50.00"), user.progress[1001L]!!.pct.setScale(2))
        screen.button(R.id.rewind).tap()
        assertEquals(series.videos[0].urls.high, activity.playing)

        screen.button(R.id.videoControllerChangeScreenSize).tap()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)

        // leaving the screen reports where it stopped
        waitPlaying { activity.player!!.playbackState == Player.STATE_READY }
        screen.button(R.id.playController).tap()
        // 270,000 / 1,080,000 gives 25 %, the value expected once the activity is destroyed.
        screen.onSeekStopTrackingTouch(270_000)
        controller.pause().stop().destroy()
        // compareTo ignores scale, unlike equals.
        waitFor { user.progress[1001L]!!.pct.compareTo(BigDecimal(25)) == 0 }
    }

    @Test
    fun aRateStoredEarlierOutlastsAQualityChange() {
        member()
        val manager: AcademiaUserManager by appKodein.instance()
        // The rate is stored before the activity opens, so the test checks a saved rate rather
        // than one picked on screen.
        manager.playbackRate = PlayBackRateType.ONE_POINT_FIFTY
        val series = series(1)
        val activity = Robolectric.buildActivity(VideoDetailActivity::class.java, detailIntent(series, series.videos[0])).setup().get()
        waitPlaying { activity.player?.playbackState == Player.STATE_READY }
        activity.findViewById<MoocPlayerView>(R.id.moocPlayer).button(R.id.videoControllerMenu).tap()
        menu(activity, RowType.VIDEO_QUALITY)
        menu(activity, RowType.VIDEO_QUALITY_HIGH)
        assertEquals(series.videos[0].urls.high, activity.playing)
        assertEquals(1.5f, activity.player!!.playbackParameters.speed)
    }

    @Test
    fun aFreeEpisodeAfterAFreeRangeOneHasNoPayWall() {
        guest()
        val series = series(1)
        // Opens episode index 1 as a guest, then rewinds to index 0.
        val activity = Robolectric.buildActivity(VideoDetailActivity::class.java, detailIntent(series, series.videos[1])).setup().get()
        val screen = activity.findViewById<MoocPlayerView>(R.id.moocPlayer)
        waitPlaying { activity.player?.playbackState == Player.STATE_READY }
        screen.button(R.id.rewind).tap()
        waitPlaying { activity.playing == series.videos[0].urls.default && activity.player!!.playbackState == Player.STATE_READY }
        // The same 121,000 ms seek that brings up the wall in the guest test below leaves episode
        // 0 playing.
        screen.onSeekStopTrackingTouch(121_000)
        // Lets 1.5 s of host time pass, the clock the player's thread keeps time by, so a wall due
        // after the seek would appear before the checks.
        Thread.sleep(1500); waitFor { true }
        assertFalse(screen.button(R.id.payWallBg).visibility == View.VISIBLE)
        assertTrue(activity.player!!.playWhenReady)
    }

    @Test
    fun aDownloadedEpisodeKeepsItsProgressInTheLocalRow() {
        member()
        val series = series(1)
        val movie = series.videos[0]
        val movies: DownloadMovieFacade by appKodein.instance()
        // A completed download with the low URL and progress 0.
        await(movies.insert(DownloadVideo.from(movie, 1, movie.urls.low!!, 0, 10, state = DownloadState.STATE_COMPLETED.ordinal)).test()).assertComplete()
        val controller = Robolectric.buildActivity(VideoDetailActivity::class.java, detailIntent(series, movie)).setup()
        val activity = controller.get()
        // The low URL playing shows that the download is picked over the stored quality.
        waitPlaying { activity.playing == movie.urls.low && activity.player!!.playbackState == Player.STATE_READY }
        activity.findViewById<MoocPlayerView>(R.id.moocPlayer).onSeekStopTrackingTouch(540_000)
        controller.pause().stop().destroy()
        // `single` also checks that there is only one local row for the movie; 540,000 of
        // 1,080,000 gives 50.
        waitFor { await(movies.findByMovieId(movie.id).test()).values().single().progress.compareTo(BigDecimal(50)) == 0 }
    }

    @Test
    fun nonMemberStopsAtTheEndOfTheFreeRangeAndReachesTheGuidance() {
        guest()
        val series = series(1)
        val activity = Robolectric.buildActivity(VideoDetailActivity::class.java, detailIntent(series, series.videos[1])).setup().get()
        val screen = activity.findViewById<MoocPlayerView>(R.id.moocPlayer)
        waitPlaying { activity.player?.playbackState == Player.STATE_READY }
        val wall = screen.button(R.id.payWallBg)
        // At 60,000 ms the guest is still inside the free range.
        screen.onSeekStopTrackingTouch(60_000)
        Thread.sleep(1500); waitFor { true }
        assertTrue(activity.player!!.playWhenReady)
        assertFalse(wall.visibility == View.VISIBLE)
        // 121,000 ms is past the free range, so the wall shows and playback stops.
        screen.onSeekStopTrackingTouch(121_000)
        waitFor { wall.visibility == View.VISIBLE }
        assertFalse(activity.player!!.playWhenReady)
        screen.button(R.id.showGuidanceButton).tap()
        assertEquals(AcademiaGuidanceActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun atTheLastEpisodeThereIsNoNextOne() {
        member()
        val series = series(1)
        // Index 2 is the last episode, so forward is disabled and rewind stays enabled.
        val activity = Robolectric.buildActivity(VideoDetailActivity::class.java, detailIntent(series, series.videos[2])).setup().get()
        val screen = activity.findViewById<MoocPlayerView>(R.id.moocPlayer)
        waitFor { activity.player != null }
        assertFalse(screen.button(R.id.forward).isEnabled)
        assertTrue(screen.button(R.id.rewind).isEnabled)
        // when the player reports the end, the share overlay shows instead of the next-episode countdown
        screen.onVideoCompleted(activity.findViewById(R.id.exoVideo))
        assertEquals(View.VISIBLE, screen.button(R.id.shareBg).visibility)
        assertFalse(screen.button(R.id.nextEpisodeBg).visibility == View.VISIBLE)
    }
}
