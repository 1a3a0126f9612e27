/*
 * Wraps an ExoVideoView and a MoocPlayerControllerView into one video player that keeps the
 * portrait and landscape copies of every controller element in step. It is registered as the
 * listener of both child views, so player events and controller taps arrive here, update the
 * controller UI and are then forwarded to the single VideoListener given to initVideoPlayer. The
 * overlay shown over the video is one of four controller states (NORMAL, NEXT_EPISODE, SHARE,
 * PAYWALL), switched only through updateControllerUi. Two timed flows share this view's state: a
 * once-per-second free-viewing check that pauses playback and shows the paywall, and a ten-second
 * next-episode countdown that advances as if forward was tapped.
 */
package com.mellatro.academia.ui.common.widget

import android.animation.Animator
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.animation.AlphaAnimation
import android.view.animation.DecelerateInterpolator
import android.widget.ProgressBar

import androidx.constraintlayout.widget.ConstraintLayout

import com.mellatro.academia.R
import com.mellatro.academia.extension.gone
import com.mellatro.academia.extension.hide
import com.mellatro.academia.extension.observeOnMainThread
import com.mellatro.academia.extension.setImageDrawable
import com.mellatro.academia.extension.setRequestOrientation
import com.mellatro.academia.extension.show
import com.mellatro.academia.extension.subscribeOnNewThread
import com.mellatro.academia.model.Video
import com.mellatro.academia.model.VideoFreeViewing
import com.mellatro.academia.model.VideoSeriesSetting
import com.mellatro.academia.params.ControllerStateType
import com.mellatro.academia.params.MovieType
import com.mellatro.academia.params.PlayBackRateType
import com.mellatro.academia.usecase.ImageFacade

import io.reactivex.Flowable
import io.reactivex.disposables.Disposable

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.view_mooc_player.view.*
import kotlinx.android.synthetic.main.view_mooc_player_controller.view.*

class MoocPlayerView constructor(context: Context?,
                                 attrs: AttributeSet? = null) : ConstraintLayout(context, attrs), ExoVideoView.OnVideoListener, MoocPlayerControllerView.VideoControlListener {
    // Receives every forwarded event; until initVideoPlayer sets it, each notify call is skipped
    // by the safe call.
    private var videoListener: VideoListener? = null
    // Set to UNKNOWN in init and replaced in initVideoPlayer; only OFFLINE changes the layout, in
    // initLayout.
    private var movieType: MovieType
    private var currentPlayBackRate = PlayBackRateType.NORMAL
    // Stays empty until initNextEpisode; an empty value makes a completed video show the SHARE
    // overlay instead of the next-episode one.
    private var nextMovie = Video.empty()
    // Kept so onPause, onResume, stopNextEpisodeProgressIfNeeded and onClickStopNextEpisode can
    // reach the countdown that animateProgress started.
    private var progressAnim: ObjectAnimator? = null
    private var progressBar: ProgressBar? = null
    // True only while the PAYWALL state is shown; onTouchEvent then swallows all touches so the
    // controller cannot be toggled.
    private var isPayWallShowing = false
    // Subscription of the free-viewing check; non-null only between startViewableTimer and
    // stopViewableTimer.
    private var viewableTimer: Disposable? = null
    private var settings: VideoSeriesSetting = VideoSeriesSetting.default()

    interface VideoListener {
        fun onClickPlayAndPose()
        fun onClickPlaybackRate()
        fun onRewind()
        fun onForward()
        fun onReplay()
        fun onPick()
        fun onTweet()
        fun onFb()
        fun onClose()
        fun onStartTrackingTouch()
        fun onStopTrackingTouch(seekTime: Long)
        fun onPrepared()
        fun onCompleted()
        fun onError()
        fun onClickScreenSize()
        fun onClickMenu()
        fun onClickPayWall()
    }

    // Inflates the layout, wires both child listeners, shows the loading indicator and hides all
    // eight overlay backgrounds so no state is visible before the first updateControllerUi call.
    // The context must be an Activity, as the cast throws otherwise; the player always starts in
    // portrait.
    init {
        LayoutInflater.from(context).inflate(R.layout.view_mooc_player, this)
        exoVideo.setVideoListener(this)
        moocPlayerController.setVideoControlListener(this)
        moocPlayerController.showLoading()

        moocPlayerController.controllerBg.gone()
        moocPlayerController.nextEpisodeBg.gone()
        moocPlayerController.shareBg.gone()
        moocPlayerController.controllerBgLand.gone()
        moocPlayerController.nextEpisodeBgLand.gone()
        moocPlayerController.shareBgLand.gone()
        moocPlayerController.payWallBg.gone()
        moocPlayerController.payWallBgLand.gone()

        val activity = context as Activity
        activity.setRequestOrientation(Configuration.ORIENTATION_PORTRAIT)
        movieType = MovieType.UNKNOWN
    }

    override fun onClickPlayAndPose() {
        notifyClickPlayAndPose()
        updatePlayAndPoseIcon()
    }

    override fun onClickPlaybackRate() {
        notifyClickPlaybackRate()
    }

    // Runs the listener first, then seeks to whatever position the player reports after it.
    override fun onClickRewind() {
        notifyClickRewind()
        seekTo(exoVideo.getCurrentPosition())
    }

    override fun onClickForward() {
        notifyClickForward()
        seekTo(exoVideo.getCurrentPosition())

    }

    // Resets the overlay to NORMAL, then restarts playback from position zero.
    override fun onClickReplay() {
        notifyClickReplay()
        seekTo(0L)
    }

    override fun onClickPick() {
        notifyClickPick()
    }

    override fun onClickTweet() {
        notifyClickTweet()
    }

    override fun onClickFacebook() {
        notifyClickFb()
    }

    override fun onClickScreenSize() {
        notifyClickScreenSize()
    }

    override fun onClickMenu() {
        notifyClickMenu()
    }

    override fun onClickPayWall() {
        notifyClickPayWall()
    }

    // Cancels a running countdown and hides both button layouts, but does not reset the progress
    // bar, unlike stopNextEpisodeProgressIfNeeded. The cancel still leads to onAnimationEnd, where
    // the progress check keeps it from advancing.
    override fun onClickStopNextEpisode() {
        progressAnim?.run {
            if (isRunning) {
                cancel()
            }
        }
        moocPlayerController.nextEpisodeButtonLayout.gone()
        moocPlayerController.nextEpisodeButtonLayoutLand.gone()
    }

    override fun onClickSeekForward() {
        exoVideo?.fastForward()
    }

    override fun onClickSeekRewind() {
        exoVideo?.rewind()
    }

    override fun onSeekStartTrackingTouch() {
        notifyStartTrackingTouch()
    }

    // Only refreshes the time labels while the thumb is dragged; the player seeks once, in
    // onSeekStopTrackingTouch.
    override fun onSeekProgressChanged(seekTime: Long) {
        moocPlayerController.setCurrentTime(seekTime, exoVideo.getBufferedPosition())
    }

    override fun onSeekStopTrackingTouch(seekTime: Long) {
        notifyStopTrackingTouch(seekTime)
        seekTo(seekTime)
    }

    override fun onVideoPrepared(videoView: ExoVideoView) {
        moocPlayerController.setVideoState(MoocPlayerControllerView.VideoState.PREPARED)
        notifyPrepared()
        updatePlayAndPoseIcon()
    }

    override fun onVideoReady(videoView: ExoVideoView) {
        moocPlayerController.hideLoading()
    }

    override fun onVideoPlay(videoView: ExoVideoView) {
        moocPlayerController.setVideoState(MoocPlayerControllerView.VideoState.PLAY_PLAYING)
        updatePlayAndPoseIcon()
    }

    // Pauses the player after completion so the play icon set by updatePlayAndPoseIcon shows play,
    // ready for a replay or the next-episode flow.
    override fun onVideoCompleted(videoView: ExoVideoView) {
        moocPlayerController.setVideoState(MoocPlayerControllerView.VideoState.PLAY_COMPLETE)
        moocPlayerController.hideLoading()
        notifyCompleted()
        pauseExoPlayer()
        updatePlayAndPoseIcon()
    }

    override fun onVideoError(videoView: ExoVideoView) {
        notifyError()
    }

    override fun onVideoLoading(videoView: ExoVideoView) {
        moocPlayerController.showLoading()
    }

    // Touches are always consumed. ACTION_DOWN toggles the controller with animation and ACTION_UP
    // calls performClick so accessibility services see a click.
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (isPayWallShowing) {
            return true
        }

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                if (moocPlayerController.isVisibleController()) {
                    moocPlayerController.hideController(true)
                } else {
                    moocPlayerController.showController(true)
                }
            }
            MotionEvent.ACTION_UP -> {
                performClick()
            }
        }
        return true
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    // Swaps which of the two controller layouts is visible; changeLayoutState tells the controller
    // the matching screen state.
    fun toggleConfiguration(isFullScreen: Boolean) {
        if (isFullScreen) {
            moocPlayerController.landLayout.show()
            moocPlayerController.portLayout.gone()

        } else {
            moocPlayerController.landLayout.gone()
            moocPlayerController.portLayout.show()
        }
    }

    fun changeLayoutState(isFullScreen: Boolean) {
        if (isFullScreen) {
            moocPlayerController.setVideoState(MoocPlayerControllerView.VideoState.SCREEN_FULLSCREEN)
        } else {
            moocPlayerController.setVideoState(MoocPlayerControllerView.VideoState.SCREEN_NORMAL)
        }
    }

    // Must be called before events are useful: it sets the listener, movie type and series
    // settings, then shows the play buttons and, for OFFLINE movies, the offline layout.
    fun initVideoPlayer(listener: VideoListener, type: MovieType, setting: VideoSeriesSetting) {
        videoListener = listener
        movieType = type
        settings = setting
        initLayout()
    }

    // Updates both labels and remembers the rate; the player speed itself is changed only by
    // switchPlaybackRate.
    fun updatePlaybackRateLabel(type: PlayBackRateType) {
        moocPlayerController.playbackRate.updateLabel(type)
        moocPlayerController.playbackRateLand.updateLabel(type)
        currentPlayBackRate = type
    }

    fun getCurrentPlayBackRate() = currentPlayBackRate

    // Picks the completion overlay from getCurrentControllerStateWhenVideoCompleted. NEXT_EPISODE
    // passes a second false to showController and, when needAnimate is true, starts the countdown
    // toward 100. The selector never returns PAYWALL, so the empty branch is not reached from it.
    fun showNextEpisodeLayoutIfNeeded(needAnimate: Boolean) {
        when (getCurrentControllerStateWhenVideoCompleted()) {
            ControllerStateType.NORMAL -> {
                moocPlayerController.showController(false)
                updateControllerUi(ControllerStateType.NORMAL)
            }
            ControllerStateType.NEXT_EPISODE -> {
                moocPlayerController.showController(false, false)
                updateControllerUi(ControllerStateType.NEXT_EPISODE)
                if (needAnimate) {
                    animateProgress(100)
                }
            }

            ControllerStateType.SHARE -> {
                moocPlayerController.showController(false)
                updateControllerUi(ControllerStateType.SHARE)
            }
            else -> {
            }
        }
    }

    // Cancels only a running countdown and puts its bar back to zero; the stored animator and bar
    // are kept.
    fun stopNextEpisodeProgressIfNeeded() {
        progressAnim?.run {
            if (isRunning) {
                cancel()
                progressBar?.progress = 0
            }
        }
    }

    // Pauses the countdown together with the host lifecycle so it does not auto-advance while the
    // screen is away.
    fun onPause() {
        progressAnim?.apply {
            if (isRunning) {
                pause()
            }
        }
    }

    // If onPause left the countdown paused, start is called on it again; the controller is then
    // hidden without animation.
    fun onResume() {
        progressAnim?.apply {
            if (isPaused) {
                start()
            }
        }
        hideController(false)
    }

    fun isPrepared() = exoVideo.isPrepared

    fun isPlaying() = exoVideo.isPlaying()

    fun hideController(animate: Boolean) {
        moocPlayerController.hideController(animate)
    }

    fun showVideo() {
        exoVideo.show()
    }

    fun hideVideo() {
        exoVideo.hide()
    }

    fun hideLoading() {
        moocPlayerController.hideLoading()
    }

    fun showThumbnail() {
        moocPlayerControllerThumbnailBackground.show()
        moocPlayerControllerThumbnailBackgroundLand.show()
    }

    fun hideThumbnail() {
        moocPlayerControllerThumbnailBackground.hide()
        moocPlayerControllerThumbnailBackgroundLand.hide()
    }

    fun switchPlaybackRate(playBackRateType: PlayBackRateType) {
        exoVideo?.switchPlayBackRate(playBackRateType)
    }

    fun pauseExoPlayer() {
        exoVideo?.pause()
    }

    fun playExoPlayer() {
        exoVideo?.play()
    }

    // Disposes the free-viewing timer before releasing the player so no later tick reads the
    // position of a released player; both seek bars are released as well.
    fun stopExoPlayer() {
        stopViewableTimer()
        exoVideo?.release()
        moocPlayerController.seek_bar.release()
        moocPlayerController.seek_barLand.release()
    }

    fun showHideBackground(show: Boolean) {
        moocPlayerController.showHideBackGround(show)
    }

    // Loads the thumbnail only when a URL is given, sets the stream on the player and the preview
    // stream on both seek bars. With a non-empty free-viewing window the paywall limit is begin
    // plus duration, for example begin 30000 and duration 60000 give a limit of 90000.
    fun startExoPlayer(facade: ImageFacade, uri: String?, previewUrl: String?, thumbnailUrl: String?, freeViewing: VideoFreeViewing = VideoFreeViewing.empty()) {
        thumbnailUrl?.let {
            moocPlayerController.initBackground(facade, it)
        }
        exoVideo?.setHlsUri(uri)
        moocPlayerController.seek_bar.setHlsUri(previewUrl)
        moocPlayerController.seek_barLand.setHlsUri(previewUrl)
        if (!freeViewing.isEmpty()) {
            startViewableTimer((freeViewing.begin + freeViewing.duration))
        }
    }

    fun updateMovieQuality(uri: String?) {
        exoVideo?.updateHlsUri(uri, true)
    }

    fun updateSeek() {
        moocPlayerController.updateSeek(exoVideo.getCurrentPosition(), exoVideo.getBufferedPosition(), exoVideo.getDuration())
    }

    fun seekTo(positionMills: Long) {
        exoVideo?.seekToPlay(positionMills)
    }

    // Falls back to 0 when the player returns null, so callers such as the viewable timer always
    // get a number.
    fun getCurrentPosition() = exoVideo?.getCurrentPosition() ?: 0L

    fun getDuration() = exoVideo?.getDuration() ?: 0L

    // Enables the forward and rewind buttons per state in both orientations and shows them;
    // HIDE_BOTH only hides all four and leaves their enabled flags as they were.
    fun initEpisodeControllerLayout(state: MoocPlayerControllerView.EpisodeState) {
        when (state) {
            MoocPlayerControllerView.EpisodeState.SHOW_BOTH -> {
                moocPlayerController.forward.isEnabled = true
                moocPlayerController.rewind.isEnabled = true
                moocPlayerController.forwardLand.isEnabled = true
                moocPlayerController.rewindLand.isEnabled = true
                showAnotherEpisodeController()
            }
            MoocPlayerControllerView.EpisodeState.SHOW_REWIND_ONLY -> {
                moocPlayerController.forward.isEnabled = false
                moocPlayerController.rewind.isEnabled = true
                moocPlayerController.forwardLand.isEnabled = false
                moocPlayerController.rewindLand.isEnabled = true
                showAnotherEpisodeController()
            }
            MoocPlayerControllerView.EpisodeState.SHOW_FORWARD_ONLY -> {
                moocPlayerController.forward.isEnabled = true
                moocPlayerController.rewind.isEnabled = false
                moocPlayerController.forwardLand.isEnabled = true
                moocPlayerController.rewindLand.isEnabled = false
                showAnotherEpisodeController()
            }
            MoocPlayerControllerView.EpisodeState.HIDE_BOTH -> {
                hideAnotherEpisodeController()
            }
            else -> {
            }
        }
    }

    fun initNextEpisode(movie: Video) {
        moocPlayerController.initNextEpisodeController(movie)
        nextMovie = movie
    }

    // Checks every second whether playback has passed the free viewing period and then shows the paywall.
    private fun startViewableTimer(endMilliSec: Long) {
        stopViewableTimer()
        viewableTimer = Flowable.interval(1L, TimeUnit.SECONDS)
                .onBackpressureDrop()
                .subscribeOnNewThread()
                .observeOnMainThread()
                .subscribe {
                    // Strictly greater: with a limit of 90000, position 90000 still plays and the
                    // first tick past it shows the paywall.
                    if (getCurrentPosition() > endMilliSec) {
                        endViewablePeriod()
                    }
                }
    }

    // A known next movie with autoPlay gives NEXT_EPISODE; no next movie gives SHARE whatever the
    // settings; a next movie with autoPlay off gives NORMAL.
    private fun getCurrentControllerStateWhenVideoCompleted(): ControllerStateType = when {
        (!nextMovie.isEmpty() && settings.autoPlay) -> {
            ControllerStateType.NEXT_EPISODE
        }
        nextMovie.isEmpty() -> {
            ControllerStateType.SHARE
        }
        else -> {
            ControllerStateType.NORMAL
        }
    }

    private fun initLayout() {
        if (movieType == MovieType.OFFLINE) {
            moocPlayerController.initOfflineLayout()
        }
        moocPlayerController.playController.show()
        moocPlayerController.playControllerLand.show()
    }

    // Animates the progress bar of the current orientation toward targetProgress over 10000 ms,
    // slowing near the end, and stores animator and bar for the pause, resume and stop methods.
    private fun animateProgress(targetProgress: Int) {
        val circularProgressBar: ProgressBar = if (moocPlayerController.isLandScape()) {
            findViewById<ProgressBar>(R.id.circularProgressLand)
        } else {
            findViewById<ProgressBar>(R.id.circularProgress)
        }
        val animator = ObjectAnimator.ofInt(circularProgressBar, "progress", targetProgress).apply {
            duration = 10000L
            interpolator = DecelerateInterpolator()
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator?) {
                }

                // Android calls this after a cancel as well, so the progress check separates a
                // finished countdown from a cancelled one; only a finished one resets the bar and
                // advances through notifyClickForward as if forward was tapped.
                override fun onAnimationEnd(animation: Animator?) {
                    if (circularProgressBar.progress == targetProgress) {
                        circularProgressBar.progress = 0
                        notifyClickForward()
                    }
                }

                override fun onAnimationCancel(animation: Animator?) {
                }

                override fun onAnimationStart(animation: Animator?) {
                }

            })
        }
        animator.start()
        progressAnim = animator
        progressBar = circularProgressBar
    }

    private fun hideAnotherEpisodeController() {
        moocPlayerController.forward.hide()
        moocPlayerController.rewind.hide()
        moocPlayerController.forwardLand.hide()
        moocPlayerController.rewindLand.hide()
    }

    private fun showAnotherEpisodeController() {
        moocPlayerController.forward.show()
        moocPlayerController.rewind.show()
        moocPlayerController.forwardLand.show()
        moocPlayerController.rewindLand.show()
    }

    // The only place that switches the overlay; each branch sets both orientations together, and
    // PAYWALL is the only branch that sets isPayWallShowing to true. NORMAL changes neither
    // seekParent nor the next-episode button layouts.
    private fun updateControllerUi(controllerStateType: ControllerStateType) {
        when (controllerStateType) {
            ControllerStateType.NORMAL -> {
                isPayWallShowing = false
                moocPlayerController.movieControllerBg.show()
                moocPlayerController.movieControllerBgLand.show()

                moocPlayerController.nextEpisodeBg.hide()
                moocPlayerController.nextEpisodeBgLand.hide()

                moocPlayerController.videoControllerMenu.show()
                moocPlayerController.videoControllerMenuLand.show()

                moocPlayerController.shareBg.hide()
                moocPlayerController.shareBgLand.hide()

                moocPlayerController.payWallBg.hide()
                moocPlayerController.payWallBgLand.hide()
            }
            // Hides the normal controls and menu and shows the next-episode background and buttons
            // with the seek bar.
            ControllerStateType.NEXT_EPISODE -> {
                isPayWallShowing = false
                moocPlayerController.movieControllerBg.hide()
                moocPlayerController.movieControllerBgLand.hide()

                moocPlayerController.videoControllerMenu.hide()
                moocPlayerController.videoControllerMenuLand.hide()

                moocPlayerController.nextEpisodeBg.show()
                moocPlayerController.nextEpisodeBgLand.show()
                moocPlayerController.nextEpisodeButtonLayout.show()
                moocPlayerController.nextEpisodeButtonLayoutLand.show()

                moocPlayerController.shareBg.hide()
                moocPlayerController.shareBgLand.hide()

                moocPlayerController.payWallBg.hide()
                moocPlayerController.payWallBgLand.hide()

                moocPlayerController.seekParent.show()
                moocPlayerController.seekParentLand.show()
            }
            // Shows the share overlay with menu and seek bar and hides the episode forward and
            // rewind buttons in both orientations.
            ControllerStateType.SHARE -> {
                isPayWallShowing = false

                moocPlayerController.movieControllerBg.hide()
                moocPlayerController.movieControllerBgLand.hide()

                moocPlayerController.nextEpisodeBg.hide()
                moocPlayerController.nextEpisodeBgLand.hide()

                moocPlayerController.shareBg.show()
                moocPlayerController.shareBgLand.show()

                moocPlayerController.videoControllerMenu.show()
                moocPlayerController.videoControllerMenuLand.show()

                moocPlayerController.payWallBg.hide()
                moocPlayerController.payWallBgLand.hide()

                moocPlayerController.seekParent.show()
                moocPlayerController.seekParentLand.show()

                hideAnotherEpisodeController()
            }

            // Hides every other overlay and the seek bar and fades the paywall in; touches are
            // then blocked until another state clears isPayWallShowing.
            ControllerStateType.PAYWALL -> {
                isPayWallShowing = true
                moocPlayerController.movieControllerBg.hide()
                moocPlayerController.movieControllerBgLand.hide()

                moocPlayerController.nextEpisodeBg.hide()
                moocPlayerController.nextEpisodeBgLand.hide()

                moocPlayerController.videoControllerMenu.hide()
                moocPlayerController.videoControllerMenuLand.hide()

                moocPlayerController.shareBg.hide()
                moocPlayerController.shareBgLand.hide()

                moocPlayerController.payWallBg.show()
                payWallFadeIn()
                moocPlayerController.payWallBgLand.show()

                moocPlayerController.seekParent.hide()
                moocPlayerController.seekParentLand.hide()
            }
        }
    }

    // One AlphaAnimation from 0 to 1 over 1000 ms is shared by both paywall views; fillAfter keeps
    // them fully opaque after it ends.
    private fun payWallFadeIn() {
        moocPlayerController.payWallBg.show()
        moocPlayerController.payWallBgLand.show()
        (AlphaAnimation(0.0f, 1.0f)).apply {
            duration = 1000L
            fillAfter = true
        }.run {
            findViewById<ConstraintLayout>(R.id.payWallBg).startAnimation(this)
            findViewById<ConstraintLayout>(R.id.payWallBgLand).startAnimation(this)
        }
    }

    // Chooses the icon from the player's current state rather than the tap, so it must run after
    // the play or pause has taken effect.
    private fun updatePlayAndPoseIcon() {
        if (isPlaying()) {
            moocPlayerController.playController.setImageDrawable(R.drawable.ic_movie_pause)
            moocPlayerController.playControllerLand.setImageDrawable(R.drawable.ic_movie_pause)
        } else {
            moocPlayerController.playController.setImageDrawable(R.drawable.ic_movie_play)
            moocPlayerController.playControllerLand.setImageDrawable(R.drawable.ic_movie_play)
        }
    }

    private fun notifyClickPlayAndPose() {
        videoListener?.onClickPlayAndPose()
    }

    private fun notifyClickPlaybackRate() {
        videoListener?.onClickPlaybackRate()
    }

    // After the listener handles the change, the overlay is reset to NORMAL and the controller
    // hidden without animation.
    private fun notifyClickRewind() {
        videoListener?.onRewind()
        updateControllerUi(ControllerStateType.NORMAL)
        hideController(false)
    }

    // Also the countdown's auto-advance path, so a finished countdown behaves exactly like a
    // forward tap.
    private fun notifyClickForward() {
        videoListener?.onForward()
        updateControllerUi(ControllerStateType.NORMAL)
        hideController(false)
    }

    // Resets the overlay before the listener runs, so the completion overlay is gone when replay
    // starts.
    private fun notifyClickReplay() {
        updateControllerUi(ControllerStateType.NORMAL)
        videoListener?.onReplay()
    }

    private fun notifyClickPick() {
        videoListener?.onPick()
    }

    private fun notifyClickTweet() {
        videoListener?.onTweet()
    }

    private fun notifyClickFb() {
        videoListener?.onFb()
    }

    // Returns the overlay to NORMAL when a scrub begins so completion or share overlays do not
    // stay over the video.
    private fun notifyStartTrackingTouch() {
        updateControllerUi(ControllerStateType.NORMAL)
        videoListener?.onStartTrackingTouch()
    }

    private fun notifyStopTrackingTouch(seekTime: Long) {
        videoListener?.onStopTrackingTouch(seekTime)
    }

    private fun notifyClickScreenSize() {
        videoListener?.onClickScreenSize()
    }

    private fun notifyClickMenu() {
        videoListener?.onClickMenu()
    }

    private fun notifyPrepared() {
        videoListener?.onPrepared()
    }

    private fun notifyCompleted() {
        videoListener?.onCompleted()
    }

    private fun notifyError() {
        videoListener?.onError()
    }

    private fun notifyClickPayWall() {
        videoListener?.onClickPayWall()
    }

    // Nulls the field after disposing so a later startViewableTimer or stopExoPlayer finds nothing
    // left to dispose.
    private fun stopViewableTimer() {
        viewableTimer?.dispose()
        viewableTimer = null
    }

    // Stops the check first so it fires once, then pauses playback and shows the paywall.
    private fun endViewablePeriod() {
        stopViewableTimer()
        pauseExoPlayer()
        updateControllerUi(ControllerStateType.PAYWALL)
    }
}
