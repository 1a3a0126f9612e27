/*
 * Starts AudioPlayerService with the intent the app sends for it and reads the service's private
 * ExoPlayer by reflection. It presses the foreground notification's actions and checks what the
 * server records. deliver() is called with a null receiver first, to build and create the service;
 * later calls reuse the returned controller to hand it each new start intent. A notification
 * action reaches the service only after fire() sends it and deliver() passes on the intent that
 * followed.
 */
package com.mellatro.academia

import android.app.Notification
import android.content.Intent
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.mellatro.academia.model.AudioPlayable
import com.mellatro.academia.model.PushNotification
import com.mellatro.academia.ui.audio.AudioPlayerService
import com.mellatro.academia.ui.main.BootstrapActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Job 6: background audio of an episode, its notification actions, progress and the next MOOC episode. */
class AudioPlayerTest : AppTestBase() {

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Reads the service's private exoPlayer field, so this breaks if that field is renamed.
     */
    private val AudioPlayerService.player get() =
        AudioPlayerService::class.java.getDeclaredField("exoPlayer").apply { isAccessible = true }.get(this) as SimpleExoPlayer

    /** Starts the service with the intent the app sent for it. */
    private fun ServiceController<AudioPlayerService>?.deliver(): ServiceController<AudioPlayerService> {
        // Takes the service intent the app last started, whether from startAction or from the
        // notification receiver.
        val sent = shadowOf(app).nextStartedService
        // A null controller builds and creates the service first; either way the intent is then
        // delivered as a start command.
        return (this ?: Robolectric.buildService(AudioPlayerService::class.java, sent).create()).also { it.withIntent(sent).startCommand(0, 1) }
    }

    /** Fires a notification action the way the system does and lets the receiver forward it. */
    private fun Notification.fire(i: Int) { (if (i < 0) contentIntent else actions[i].actionIntent).send(); waitFor { true } }

    @Test
    fun playsTheSoundAndObeysItsNotification() {
        val self = member()
        val series = series(1)
        AudioPlayerService.startAction(app, AudioPlayable.from(series.videos[0], series, true))
        val service = null.deliver()
        val audio = service.get()
        // The player is loaded with the episode's sound URL, not its video URL.
        assertEquals(series.videos[0].urls.sound, audio.player.currentMediaItem!!.playbackProperties!!.uri.toString())
        assertTrue(audio.player.playWhenReady)
        // Waits until the HLS playlist was fetched and the duration is known, so the seeks below
        // have a length to work with.
        waitFor { "GET /hls/1001/sound.m3u8 200" in server.log && audio.player.duration > 0 }

        // toggle from the notification pauses through AudioPlayerIntentReceiver
        val shown = shadowOf(audio).lastForegroundNotification
        // Two actions: index 0 toggles play and pause, index 1 stops.
        assertEquals(2, shown.actions.size)
        shown.fire(0)
        service.deliver()
        assertFalse(audio.player.playWhenReady)

        // stop: the progress goes to the server
        audio.player.seekTo(270_000)
        // 270 000 ms giving 25% below means the episode's stream lasts 1 080 000 ms.
        shadowOf(audio).lastForegroundNotification.fire(1)
        assertEquals(AudioPlayerService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service.destroy()
        // Progress is sent only after the service is destroyed, so this waits for the server to
        // record 25% for episode 1001.
        waitFor { server.store.user(self.uid)!!.progress[1001L]?.pct?.toDouble() == 25.0 }
    }

    @Test
    fun theNextMoocEpisodeFollowsUntilTheLastOne() {
        val self = member()
        val series = series(1)
        AudioPlayerService.startAction(app, AudioPlayable.from(series.videos[1], series, true))
        val audio = null.deliver().get()
        waitPlaying { audio.player.playbackState == Player.STATE_READY }
        val first = audio.player
        // Seeks to 500 ms before the end, so the episode finishes almost at once and the next one
        // is loaded.
        audio.player.seekTo(audio.player.duration - 500)
        waitPlaying { audio.player.currentMediaItem!!.playbackProperties!!.uri.toString() == series.videos[2].urls.sound }
        assertTrue(audio.player.playWhenReady)
        // the player of the episode that ended is let go
        assertEquals(Player.STATE_IDLE, first.playbackState)
        // The episode that ended is reported to the server as finished.
        waitFor { server.store.user(self.uid)!!.progress[1002L]?.finished == true }

        // the last episode ends where it began, paused
        waitPlaying { audio.player.playbackState == Player.STATE_READY }
        audio.player.seekTo(audio.player.duration - 500)
        waitPlaying { !audio.player.playWhenReady }
        assertEquals(series.videos[2].urls.sound, audio.player.currentMediaItem!!.playbackProperties!!.uri.toString())
        // After the last episode the position is back at 0 and the media is still that episode,
        // not a following one.
        assertEquals(0L, audio.player.currentPosition)
    }

    @Test
    fun eventAudioReportsProgressToItsSeries() {
        val self = member()
        val series = series(4)
        // Event audio is built from the series id alone.
        AudioPlayerService.startAction(app, AudioPlayable.from(series.videos[1], series.id))
        val service = null.deliver()
        val audio = service.get()
        assertEquals(series.videos[1].urls.sound, audio.player.currentMediaItem!!.playbackProperties!!.uri.toString())
        waitFor { audio.player.duration > 0 }
        audio.player.seekTo(audio.player.duration / 2)
        service.destroy()
        // Seeking to half the duration is reported as 50% for episode 1032.
        waitFor { server.store.user(self.uid)!!.progress[1032L]?.pct?.toDouble() == 50.0 }
    }

    @Test
    fun openFromTheNotificationStopsAndReturnsToTheApp() {
        member()
        val series = series(1)
        AudioPlayerService.startAction(app, AudioPlayable.from(series.videos[1], series, true))
        val service = null.deliver()
        // Index -1 fires the notification's content intent instead of an action.
        shadowOf(service.get()).lastForegroundNotification.fire(-1)
        service.deliver()
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        val open = shadowOf(app).nextStartedActivity
        assertEquals(BootstrapActivity::class.java.name, open.component!!.className)
        // The app is reopened through BootstrapActivity with a push notification model whose URI
        // points at the playing episode.
        assertEquals("np-academia://series/1/movies/1002", open.getParcelableExtra<PushNotification>("notification-model-key")!!.uri)
    }
}
