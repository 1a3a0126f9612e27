/*
 * Plays a short muted-style preview clip over a thumbnail image inside a home-screen item, driven
 * by ThumbnailVideoEvent messages on the shared RxBus. initPlayer must run first: it stores the
 * Video and the VideoSeriesThumbnailPlaying window and loads the thumbnail. Each bus event then
 * either plays the clip from beginSec for duration milliseconds or pauses, rewinds and shows the
 * thumbnail again. A one-shot timer ends the window, and the bus subscription, player and timer
 * are torn down on detach.
 */
package com.mellatro.academia.ui.home

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.constraintlayout.widget.ConstraintLayout

import com.mellatro.academia.R
import com.mellatro.academia.extension.hide
import com.mellatro.academia.extension.isConnectingCellular
import com.mellatro.academia.extension.load
import com.mellatro.academia.extension.observeOnMainThread
import com.mellatro.academia.extension.setRequestOrientation
import com.mellatro.academia.extension.show
import com.mellatro.academia.extension.subscribeOnNewThread
import com.mellatro.academia.io.persistence.kvs.client.KVSClient
import com.mellatro.academia.model.Video
import com.mellatro.academia.model.VideoSeriesThumbnailPlaying
import com.mellatro.academia.params.VideoAutoPlaySettingType
import com.mellatro.academia.ui.common.widget.ExoVideoView
import com.mellatro.academia.usecase.ImageFacade
import com.mellatro.academia.util.observer.bus.RxBus
import com.mellatro.academia.util.observer.event.ThumbnailVideoEvent

import io.reactivex.Flowable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.view_thumbnail_video.view.*

import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.kodein
import org.kodein.di.generic.instance

class ThumbnailVideoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null)
    : ConstraintLayout(context, attrs), ExoVideoView.OnVideoListener, KodeinAware {

    /**
     * The Kodein container comes from the context, and the instances below are resolved lazily
     * from it on first access.
     */
    override val kodein by kodein(context)

    private val kvs by instance<KVSClient>()

    private val bus by instance<RxBus>()

    private val imageFacade by instance<ImageFacade>()

    /**
     * Set by initPlayer to whether a playing window was given; hasPlayableSetting returns false
     * while this is false.
     */
    private var needPlay = false

    /**
     * Stored by initPlayer and read when a bus event arrives, so events before initPlayer see the
     * empty values.
     */
    private var videoPlayingParam = VideoSeriesThumbnailPlaying.empty()

    private var viewableTimer: Disposable? = null

    /**
     * Null means no live bus subscription, which onAttachedToWindow checks before subscribing
     * again.
     */
    private var busDisposable: Disposable? = null

    private var currentVideo = Video.empty()

    /**
     * Subscribes to the bus at construction so a view built and attached does not subscribe twice,
     * since onAttachedToWindow skips a non-null busDisposable; the hosting context is cast to
     * Activity and forced to portrait.
     */
    init {
        inflate(context, R.layout.view_thumbnail_video, this)
        initBus()
        with ((thumbnailVideo)) {
            setVideoListener(this@ThumbnailVideoView)
        }
        controllerBg.hide()
        (context as Activity).setRequestOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
    }

    /**
     * With needPlay true, an ALWAYS auto-play setting allows playback on any network, and
     * otherwise playback is allowed only when not connecting over cellular.
     */
    private val hasPlayableSetting: Boolean
        get() = when {
            !needPlay -> false
            VideoAutoPlaySettingType.of(kvs.userDomestic.videoAutoPlaySetting) == VideoAutoPlaySettingType.ALWAYS -> true
            !context.isConnectingCellular() -> true
            else -> false
        }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (busDisposable == null) {
            initBus()
        }
    }

    /**
     * Nulling busDisposable lets a later reattach re-subscribe; the player is released and any
     * running window timer is cancelled.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        busDisposable?.dispose()
        busDisposable = null
        stopExoPlayer()
        stopViewableTimer()
    }

    override fun onVideoReady(videoView: ExoVideoView) {
        thumbnailVideoLoading.hide()
    }

    override fun onVideoPlay(videoView: ExoVideoView) {
    }

    /**
     * At the end of the clip the controller is shown and the player paused rather than released,
     * so a later event can seek and play again.
     */
    override fun onVideoCompleted(videoView: ExoVideoView) {
        thumbnailVideoLoading.hide()
        thumbnailVideoController.show()
        pauseExoPlayer()
    }

    override fun onVideoError(videoView: ExoVideoView) {
        notifyError()
    }

    override fun onVideoLoading(videoView: ExoVideoView) {
        thumbnailVideoLoading.show()
    }

    override fun onVideoPrepared(videoView: ExoVideoView) {
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    /**
     * Every touch is consumed, and ACTION_UP is routed through performClick so click listeners and
     * accessibility still fire.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            performClick()
        }
        return true
    }

    /**
     * Must run before events are useful: it loads the thumbnail and prepares the HLS source only
     * if hasPlayableSetting already holds.
     */
    fun initPlayer(
            video: Video,
            thumbnailUrl: String,
            playingParam: VideoSeriesThumbnailPlaying
    ) {
        thumbnailVideoLoading.hide()
        currentVideo = video
        videoPlayingParam = playingParam
        needPlay = !playingParam.isEmpty()
        thumbnailBackground.load(imageFacade, thumbnailUrl)
        thumbnailBackground.show()
        if (hasPlayableSetting) {
            thumbnailVideo?.setHlsUri(currentVideo.urls.default, false, false)
        } else {
            thumbnailBackground.show()
        }
    }

    /**
     * Only ThumbnailVideoEvent instances reach the handler, delivered on the main thread because
     * they touch views.
     */
    private fun initBus() {
        busDisposable = bus.toFilteredObservable(ThumbnailVideoEvent::class)
                .observeOnMainThread()
                .subscribeBy(
                        onNext = { handleThumbnailVideoEvent(it as ThumbnailVideoEvent) }
                )
    }

    private fun isPrepared(): Boolean = thumbnailVideo.isPrepared

    private fun isPlaying(): Boolean = thumbnailVideo.isPlaying()

    private fun showVideo() {
        thumbnailVideo.show()
    }

    private fun hideVideo() {
        thumbnailVideo.hide()
    }

    private fun showThumbnail() {
        thumbnailBackground.show()
    }

    private fun hideThumbnail() {
        thumbnailBackground.hide()
    }

    private fun pauseExoPlayer() {
      thumbnailVideo?.pause()
    }

    private fun playExoPlayer() {
        thumbnailVideo?.play()
    }

    private fun stopExoPlayer() {
        thumbnailVideo?.release()
    }

    private fun seekTo(positionMills: Long) {
        thumbnailVideo?.seekToPlay(positionMills)
    }

    /**
     * Returns 0 when the video view is absent.
     */
    private fun getCurrentPosition(): Long {
        return thumbnailVideo?.getCurrentPosition() ?: 0L
    }

    private fun onPause() {

    }

    private fun onResume() {

    }

    /**
     * An event naming another video, or arriving when playback is not allowed, stops this view's
     * clip; only a matching id with a playable setting starts it.
     */
    private fun handleThumbnailVideoEvent(event: ThumbnailVideoEvent) {
        if (event.videoId != currentVideo.id || !hasPlayableSetting) {
            stopViewableTimer()
            pauseExoPlayer()
            seekTo(0L)
            thumbnailBackground.show()
        } else {
            // The timer starts before the seek, so the window is counted from the event, not from
            // when playback actually resumes.
            startViewableTimer(videoPlayingParam.duration)
            seekTo(videoPlayingParam.beginSec)
            playExoPlayer()
            controllerBg.hide()
            thumbnailBackground.hide()
        }
    }

    /**
     * 視聴可能期間(ミリ秒)が経過したら再生を止める
     */
    private fun startViewableTimer(period: Long) {
        stopViewableTimer()
        // interval first emits after period, and endViewablePeriod disposes it on that first tick,
        // so it acts as a one-shot; for example, duration 5000 pauses the clip about 5 seconds
        // after the event.
        viewableTimer = Flowable.interval(period, TimeUnit.MILLISECONDS)
                .onBackpressureDrop()
                .subscribeOnNewThread()
                .observeOnMainThread()
                .subscribe {
                    endViewablePeriod()
                }
    }

    private fun stopViewableTimer() {
        viewableTimer?.dispose()
        viewableTimer = null
    }

    /**
     * タイマーを止めてExoPlayerのpauseを行い、controllerBgを表示する
     */
    private fun endViewablePeriod() {
        // Disposing first keeps later interval ticks from calling this again.
        stopViewableTimer()
        pauseExoPlayer()
        controllerBg.show()
    }

    private fun notifyError() {
        /* NOP */
    }
}
