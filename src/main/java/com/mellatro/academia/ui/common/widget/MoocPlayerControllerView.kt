/*
 * A playback-control overlay that inflates a portrait and a landscape copy of every control, sends
 * each tap and seek-bar gesture to one VideoControlListener, and draws the position and duration
 * labels. The controls are shown and hidden by showController and hideController, and a Runnable
 * posted on a Handler hides them automatically 3 seconds after playback starts or after the user
 * stops touching them. The host must call setVideoState(PREPARED) before showController has any
 * effect. After that, updateSeek supplies progress; it sets the time labels, animating large
 * jumps, and both seek bars. The flags isPrepared, isSeekTracking and isScreenOff, with the stored
 * current time, link these paths.
 */
package com.mellatro.academia.ui.common.widget

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.os.Handler
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.mellatro.academia.R
import com.mellatro.academia.extension.calcVideoTime
import com.mellatro.academia.extension.format
import com.mellatro.academia.extension.gone
import com.mellatro.academia.extension.hide
import com.mellatro.academia.extension.load
import com.mellatro.academia.extension.show
import com.mellatro.academia.model.Video
import com.mellatro.academia.ui.common.view.AcImageButton
import com.mellatro.academia.ui.common.view.KeepAspectImageView
import com.mellatro.academia.ui.common.view.LargePlaybackRateView
import com.mellatro.academia.ui.common.view.PlaybackRateView
import com.mellatro.academia.ui.common.view.VideoSeekBar
import com.mellatro.academia.usecase.ImageFacade

import org.kodein.di.KodeinAware
import org.kodein.di.android.closestKodein
import org.kodein.di.generic.instance

class MoocPlayerControllerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ConstraintLayout(context, attrs), View.OnClickListener, KodeinAware {
    /**
     * The Kodein container comes from the nearest context in the hierarchy, and imageFacade is
     * resolved lazily from it the first time a next-episode thumbnail is loaded.
     */
    override val kodein by closestKodein(context)
    private val imageFacade: ImageFacade by instance()

    /**
     * Each callback stands for one control; the portrait and landscape versions of a control both
     * report through the same callback.
     */
    interface VideoControlListener {
        fun onClickPlayAndPose()
        fun onClickRewind()
        fun onClickForward()
        fun onClickReplay()
        fun onClickPick()
        fun onClickTweet()
        fun onClickFacebook()
        fun onClickPlaybackRate()
        fun onClickStopNextEpisode()
        fun onClickScreenSize()
        fun onClickMenu()
        fun onSeekStartTrackingTouch()
        fun onSeekProgressChanged(seekTime: Long)
        fun onSeekStopTrackingTouch(seekTime: Long)
        fun onClickSeekForward()
        fun onClickSeekRewind()
        fun onClickPayWall()
    }

    companion object {
        /**
         * Fade time in milliseconds for the controller background, used only when the caller asks
         * for animation.
         */
        private const val CONTROLLER_ANIMATION_DURATION = 300
        /**
         * Time in milliseconds that hideControllerTask waits after being posted.
         */
        private const val CONTROLLER_AUTO_HIDE_DELAY = 3000
        /**
         * The time-label animation runs a float from 1 to this value, so a jump is shown in
         * tenths; for example, 5000 to 65000 ms shows 11000, 17000 and so on, up to 65000.
         */
        private const val ANIMATION_DIV = 10f
        /**
         * Total length in milliseconds of that time-label animation, which keeps large jumps
         * brief.
         */
        private const val ANIMATION_DURATION = 100L
    }

    /**
     * Guards showController; only setVideoState(PREPARED) sets it, and nothing in this class
     * clears it.
     */
    private var isPrepared: Boolean = false

    private var videoControlListener: VideoControlListener? = null

    /**
     * The position last written to the seek-time label, used as the start of the jump animation
     * and for the 10-second jump test.
     */
    private var currentTimeMillis: Long = 0
    /**
     * Non-null while a jump animation runs; setCurrentTime writes no new position while it is set.
     */
    private var currentTimeAnimator: ValueAnimator? = null
    private var bufferedTimeMillis: Long = 0
    /**
     * True from the seek bar's PREVIEW_START state until its stop-tracking callback, so that
     * position updates during a drag skip the animation.
     */
    private var isSeekTracking: Boolean = false
    /**
     * Created at the end of init; the safe calls keep any earlier use from throwing.
     */
    private var uiHandler: Handler? = null

    /**
     * When true, the loading spinner stays gone, no auto-hide is posted, and hideController
     * neither fades nor hides the background.
     */
    private var isScreenOff: Boolean = false

    /**
     * Kept as one instance so removeCallbacks can find and cancel the pending post.
     */
    private val hideControllerTask = Runnable {
        hideController(true)
    }

    init {
        // Inflating with this view as root attaches the layout's portrait and landscape trees
        // directly to this ConstraintLayout.
        LayoutInflater.from(context).inflate(R.layout.view_mooc_player_controller, this)
        // Every control exists twice, under a portrait id and a Land id; all of them route to
        // onClick, which maps each pair to one listener callback.
        findViewById<ImageView>(R.id.videoControllerChangeScreenSize).setOnClickListener(this)
        findViewById<ImageView>(R.id.videoControllerChangeScreenSizeLand).setOnClickListener(this)
        findViewById<ImageView>(R.id.videoControllerMenu).setOnClickListener(this)
        findViewById<ImageView>(R.id.videoControllerMenuLand).setOnClickListener(this)
        findViewById<ImageView>(R.id.playController).setOnClickListener(this)
        findViewById<ImageView>(R.id.playControllerLand).setOnClickListener(this)
        findViewById<AcImageButton>(R.id.pickButton).setOnClickListener(this)
        findViewById<AcImageButton>(R.id.pickButtonLand).setOnClickListener(this)
        findViewById<AcImageButton>(R.id.tweetButton).setOnClickListener(this)
        findViewById<AcImageButton>(R.id.tweetButtonLand).setOnClickListener(this)
        findViewById<AcImageButton>(R.id.fbButton).setOnClickListener(this)
        findViewById<AcImageButton>(R.id.fbButtonLand).setOnClickListener(this)
        findViewById<ImageView>(R.id.rewind).setOnClickListener(this)
        findViewById<ImageView>(R.id.rewindLand).setOnClickListener(this)
        findViewById<ImageView>(R.id.forward).setOnClickListener(this)
        findViewById<ImageView>(R.id.seekForward).setOnClickListener(this)
        findViewById<ImageView>(R.id.seekForwardLand).setOnClickListener(this)
        findViewById<ImageView>(R.id.seekRewind).setOnClickListener(this)
        findViewById<ImageView>(R.id.seekRewindLand).setOnClickListener(this)
        findViewById<ImageView>(R.id.forwardLand).setOnClickListener(this)
        findViewById<ImageView>(R.id.replay).setOnClickListener(this)
        findViewById<ImageView>(R.id.replayLand).setOnClickListener(this)
        findViewById<PlaybackRateView>(R.id.playbackRate).setOnClickListener(this)
        findViewById<LargePlaybackRateView>(R.id.playbackRateLand).setOnClickListener(this)
        findViewById<FrameLayout>(R.id.nextEpisodeButtonLayout).setOnClickListener(this)
        findViewById<FrameLayout>(R.id.nextEpisodeButtonLayoutLand).setOnClickListener(this)
        findViewById<Button>(R.id.showGuidanceButton).setOnClickListener(this)
        findViewById<Button>(R.id.showGuidanceButtonLand).setOnClickListener(this)
        // While a finger is on the screen-size button the auto-hide is held off, and on release or
        // cancel the timer restarts; returning false lets the normal click still reach onClick.
        findViewById<ImageView>(R.id.videoControllerChangeScreenSize).setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    cancelHideControllerTask()
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    postHideControllerTask()
                }
            }
            false
        }

        findViewById<ImageView>(R.id.videoControllerChangeScreenSizeLand).setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    cancelHideControllerTask()
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    postHideControllerTask()
                }
            }
            false
        }

        initSeekBar()
        // Handler() binds to the looper of the thread that builds this view, so hideControllerTask
        // runs on that thread.
        uiHandler = Handler()
    }

    fun isLandScape(): Boolean {
        // Orientation is read from which layout is visible, not from the device configuration.
        return findViewById<ConstraintLayout>(R.id.landLayout).visibility == View.VISIBLE
    }

    fun isVisibleController(): Boolean {
        // Only the background of the active layout is checked; for example, with landLayout
        // visible the result depends on controllerBgLand alone.
        return if (findViewById<ConstraintLayout>(R.id.landLayout).visibility == VISIBLE) {
            findViewById<ConstraintLayout>(R.id.controllerBgLand).visibility == VISIBLE
        } else {
            findViewById<ConstraintLayout>(R.id.controllerBg).visibility == VISIBLE
        }
    }

    override fun onClick(view: View?) {
        // A null view or an id not listed below is ignored.
        view?.let {
            when (view.id) {
                R.id.videoControllerChangeScreenSize, R.id.videoControllerChangeScreenSizeLand -> {
                    notifyClickScreenSize()
                }
                R.id.videoControllerMenu, R.id.videoControllerMenuLand -> {
                    notifyClickMenu()
                }
                R.id.playbackRate, R.id.playbackRateLand -> {
                    notifyClickPlaybackRate()
                }
                R.id.pickButton, R.id.pickButtonLand -> {
                    notifyClickPick()
                }
                R.id.tweetButton, R.id.tweetButtonLand -> {
                    notifyClickTweet()
                }
                R.id.fbButton, R.id.fbButtonLand -> {
                    notifyClickFb()
                }
                R.id.playController, R.id.playControllerLand -> {
                    notifyClickPlayAndPose()
                }
                R.id.rewind, R.id.rewindLand -> {
                    notifyClickRewind()
                }
                R.id.forward, R.id.forwardLand -> {
                    notifyClickForward()
                }
                R.id.replay, R.id.replayLand -> {
                    notifyClickReplay()
                }
                R.id.nextEpisodeButtonLayout, R.id.nextEpisodeButtonLayoutLand -> {
                    notifyClickStopNextEpisode()
                }
                R.id.showGuidanceButton, R.id.showGuidanceButtonLand -> {
                    notifyClickPayWall()
                }
                R.id.seekForward, R.id.seekForwardLand -> {
                    notifySeekForward()
                }
                R.id.seekRewind, R.id.seekRewindLand -> {
                    notifySeekRewind()
                }
            }
        }
    }

    fun initOfflineLayout() {
        // Removes the forward and rewind buttons from both layouts with the gone extension.
        findViewById<ImageView>(R.id.forward).gone()
        findViewById<ImageView>(R.id.forwardLand).gone()
        findViewById<ImageView>(R.id.rewind).gone()
        findViewById<ImageView>(R.id.rewindLand).gone()
    }

    /**
     * Fills the next-episode card in both layouts with the thumbnail, the title and the episode
     * number inserted into the next_episode_format string.
     */
    fun initNextEpisodeController(nextMovie: Video) {
        findViewById<KeepAspectImageView>(R.id.nextThumbnail).load(imageFacade, nextMovie.thumbnailImageUrl)
        findViewById<KeepAspectImageView>(R.id.nextThumbnailLand).load(imageFacade, nextMovie.thumbnailImageUrl)
        findViewById<TextView>(R.id.nextMovieTitle).text = nextMovie.title
        findViewById<TextView>(R.id.nextMovieTitleLand).text = nextMovie.title
        findViewById<TextView>(R.id.nextFormat).text = context.getString(R.string.next_episode_format, nextMovie.episodeNumber)
        findViewById<TextView>(R.id.nextFormatLand).text = context.getString(R.string.next_episode_format, nextMovie.episodeNumber)
    }

    /**
     * Uses the ImageFacade passed in, not the injected one; a null thumbnail leaves both
     * backgrounds unchanged.
     */
    fun initBackground(imageFacade: ImageFacade, thumbnail: String?) {
        thumbnail?.let {
            findViewById<KeepAspectImageView>(R.id.moocPlayerControllerThumbnailBackground).load(imageFacade, it)
            findViewById<KeepAspectImageView>(R.id.moocPlayerControllerThumbnailBackgroundLand).load(imageFacade, it)
        }
    }

    fun showHideBackGround(isVisible: Boolean) {
        // Only the background of the active orientation changes, so the other layout keeps its
        // earlier state after a rotation.
        if (isVisible) {
            if (isLandScape()) {
                findViewById<KeepAspectImageView>(R.id.moocPlayerControllerThumbnailBackgroundLand).show()
            } else {
                findViewById<KeepAspectImageView>(R.id.moocPlayerControllerThumbnailBackground).show()
            }
        } else {
            if (isLandScape()) {
                findViewById<KeepAspectImageView>(R.id.moocPlayerControllerThumbnailBackgroundLand).gone()
            } else {
                findViewById<KeepAspectImageView>(R.id.moocPlayerControllerThumbnailBackground).gone()
            }
        }
    }

    fun setVideoControlListener(listener: VideoControlListener) {
        this.videoControlListener = listener
    }

    fun hideLoading() {
        findViewById<ProgressBar>(R.id.videoControllerLoading).gone()
        findViewById<ProgressBar>(R.id.videoControllerLoadingLand).gone()
    }

    fun showLoading() {
        // With the screen off, a request to show loading hides both spinners instead.
        if (isScreenOff) {
            findViewById<ProgressBar>(R.id.videoControllerLoading).gone()
            findViewById<ProgressBar>(R.id.videoControllerLoadingLand).gone()
        } else {
            findViewById<ProgressBar>(R.id.videoControllerLoading).show()
            findViewById<ProgressBar>(R.id.videoControllerLoadingLand).show()
        }
    }

    /**
     * Hides both backgrounds at once, without a fade; unlike hideController(animate) it neither
     * cancels a pending auto-hide nor hides the seek containers.
     */
    fun hideController() {
        findViewById<ConstraintLayout>(R.id.controllerBg).hide()
        findViewById<ConstraintLayout>(R.id.controllerBgLand).hide()
    }

    fun setCurrentTime(currentTimeMsec: Long, bufferedTimeMsec: Long) {
        // For example, with 5000 ms shown, an update to 6000 is written directly (delta 1000),
        // while an update to 65000 is animated (delta 60000); updates that arrive during the
        // animation are not shown.
        if (currentTimeAnimator == null) {
            val deltaTimeMsec = Math.abs(currentTimeMillis - currentTimeMsec)
            // During a drag the label must follow the finger, so tracking skips the animation
            // whatever the size of the jump.
            if (isSeekTracking || deltaTimeMsec < 10000) { // use 10sec
                setCurrentTimeMsec(currentTimeMsec)
            } else {
                animationCurrentTime(currentTimeMsec)
            }
        }

        // The buffered time is stored on every call; the current time only while no animator is running.
        if (currentTimeAnimator == null) {
            setCurrentTimeMsec(currentTimeMsec)
        }
        setBufferedTimeMsec(bufferedTimeMsec)
    }

    fun setVideoState(videoState: VideoState) {
        when (videoState) {
            // UPDATE_LAYOUT and PLAY_COMPLETE change nothing here.
            MoocPlayerControllerView.VideoState.UPDATE_LAYOUT -> {
            }
            MoocPlayerControllerView.VideoState.PREPARED -> {
                isPrepared = true
            }
            MoocPlayerControllerView.VideoState.PLAY_PLAYING -> {
                postHideControllerTask()
            }
            MoocPlayerControllerView.VideoState.SCREEN_NORMAL -> {
                // Image level 0 selects the normal-screen drawable of the size button and level 1
                // the fullscreen one; only the normal state restarts the auto-hide timer.
                findViewById<ImageView>(R.id.videoControllerChangeScreenSize).setImageLevel(0)
                findViewById<ImageView>(R.id.videoControllerChangeScreenSizeLand).setImageLevel(0)
                postHideControllerTask()
            }
            MoocPlayerControllerView.VideoState.SCREEN_FULLSCREEN -> {
                findViewById<ImageView>(R.id.videoControllerChangeScreenSize).setImageLevel(1)
                findViewById<ImageView>(R.id.videoControllerChangeScreenSizeLand).setImageLevel(1)
            }
            else -> {
            }
        }
    }

    fun showController(animate: Boolean, needHide: Boolean = true) {
        // Calls made before PREPARED are dropped rather than queued.
        if (!isPrepared) {
            return
        }

        if (animate) {
            // If the controls are already up, the call only restarts the auto-hide timer and
            // returns, so needHide and the seek containers are not touched.
            if (isVisibleController()) {
                postHideControllerTask()
                return
            } else {
                findViewById<ConstraintLayout>(R.id.controllerBg).show()
                findViewById<ConstraintLayout>(R.id.controllerBgLand).show()
                findViewById<ConstraintLayout>(R.id.controllerBg).animate()
                        .alpha(1f)
                        .setDuration((if (animate) CONTROLLER_ANIMATION_DURATION else 0).toLong())
                        .setListener(object : AnimatorListenerAdapter() {})

                findViewById<ConstraintLayout>(R.id.controllerBgLand).animate()
                        .alpha(1f)
                        .setDuration((if (animate) CONTROLLER_ANIMATION_DURATION else 0).toLong())
                        .setListener(object : AnimatorListenerAdapter() {})
            }
        } else {
            findViewById<ConstraintLayout>(R.id.controllerBg).show()
            findViewById<ConstraintLayout>(R.id.controllerBgLand).show()
            // The immediate path sets alpha directly so the view is opaque even if a fade-out had
            // left it transparent.
            findViewById<ConstraintLayout>(R.id.controllerBg).alpha = 1f
            findViewById<ConstraintLayout>(R.id.controllerBgLand).alpha = 1f
        }

        findViewById<FrameLayout>(R.id.seek_container).show()
        findViewById<FrameLayout>(R.id.seek_containerLand).show()
        // With needHide false the controls stay up until something else calls hideController.
        if (needHide) {
            postHideControllerTask()
        }
    }

    fun hideController(animate: Boolean) {
        // Cancelling first stops a queued auto-hide from running again after this hide.
        cancelHideControllerTask()
        // The fade runs only when the active layout's background is visible and the screen is not
        // off; otherwise nothing changes.
        if (isVisibleController() && !isScreenOff) {
            findViewById<ConstraintLayout>(R.id.controllerBg).animate()
                    .alpha(0f)
                    .setDuration((if (animate) CONTROLLER_ANIMATION_DURATION else 0).toLong())
                    .setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            super.onAnimationEnd(animation)
                            // isScreenOff is checked again when the fade ends; if it became true
                            // during the fade, the background is made opaque and kept visible.
                            if (isScreenOff) {
                                findViewById<ConstraintLayout>(R.id.controllerBg).alpha = 1f
                                findViewById<ConstraintLayout>(R.id.controllerBg).show()
                            } else {
                                findViewById<ConstraintLayout>(R.id.controllerBg).hide()
                            }
                        }
                    })
            findViewById<ConstraintLayout>(R.id.controllerBgLand).animate()
                    .alpha(0f)
                    .setDuration((if (animate) CONTROLLER_ANIMATION_DURATION else 0).toLong())
                    .setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            super.onAnimationEnd(animation)
                            if (isScreenOff) {
                                findViewById<ConstraintLayout>(R.id.controllerBgLand).alpha = 1f
                                findViewById<ConstraintLayout>(R.id.controllerBgLand).show()
                            } else {
                                findViewById<ConstraintLayout>(R.id.controllerBgLand).hide()
                            }
                        }
                    })
            // The seek containers are hidden at once, not at the end of the fade.
            findViewById<FrameLayout>(R.id.seek_container).hide()
            findViewById<FrameLayout>(R.id.seek_containerLand).hide()
        }
    }

    private fun postHideControllerTask() {
        // Cancelling before posting keeps at most one hide pending, so each interaction restarts
        // the full 3-second window.
        cancelHideControllerTask()
        if (!isScreenOff) {
            uiHandler?.postDelayed(hideControllerTask, CONTROLLER_AUTO_HIDE_DELAY.toLong())
        }
    }

    private fun cancelHideControllerTask() {
        uiHandler?.removeCallbacks(hideControllerTask)
    }

    private fun initSeekBar() {
        // Drag start and drag end both send the play/pause callback, so a listener that toggles
        // playback pauses for the drag and resumes after it.
        findViewById<VideoSeekBar>(R.id.seek_bar).setOnStartTrackingTouch {
            notifyClickPlayAndPose()
        }
        findViewById<VideoSeekBar>(R.id.seek_barLand).setOnStartTrackingTouch {
            notifyClickPlayAndPose()
        }
        findViewById<VideoSeekBar>(R.id.seek_bar).setOnUpdateSeekTimeListener { currentTime ->
            updateSeekTime(currentTime)
        }
        findViewById<VideoSeekBar>(R.id.seek_barLand).setOnUpdateSeekTimeListener { currentTime ->
            updateSeekTime(currentTime)
        }
        findViewById<VideoSeekBar>(R.id.seek_bar).setOnStopTrackingTouch { currentTime ->
            notifySeekStopTrackingTouch(currentTime)
            isSeekTracking = false
            notifyClickPlayAndPose()
        }
        findViewById<VideoSeekBar>(R.id.seek_barLand).setOnStopTrackingTouch { currentTime ->
            notifySeekStopTrackingTouch(currentTime)
            isSeekTracking = false
            notifyClickPlayAndPose()
        }
        findViewById<VideoSeekBar>(R.id.seek_bar).setOnSeekBarStateListener { state ->
            when (state) {
                // PREVIEW_START begins tracking and shows the controls with a fade; any other
                // state hides them with a fade.
                VideoSeekBar.State.PREVIEW_START -> {
                    isSeekTracking = true
                    notifySeekStartTrackingTouch()
                    showController(true)
                }
                else -> hideController(true)
            }
        }
        findViewById<VideoSeekBar>(R.id.seek_barLand).setOnSeekBarStateListener { state ->
            when (state) {
                VideoSeekBar.State.PREVIEW_START -> {
                    isSeekTracking = true
                    notifySeekStartTrackingTouch()
                    showController(true)
                }
                else -> hideController(true)
            }
        }
    }

    /**
     * Works out the step from the stored position, not from the label text; for example, 65000 to
     * 5000 gives a step of -6000, so the label counts down from 59000 to 5000.
     */
    private fun animationCurrentTime(currentTimeMsec: Long) {
        currentTimeAnimator?.cancel()
        val baseTimeMsec = currentTimeMillis
        val diffValue = currentTimeMsec - baseTimeMsec
        val animateThresholdValue = diffValue / ANIMATION_DIV
        // The animation starts at 1, not 0, so its first frame already shows one step past the
        // start and its last frame lands on the target.
        currentTimeAnimator = ValueAnimator.ofFloat(1f, ANIMATION_DIV)
        currentTimeAnimator?.run {
            duration = ANIMATION_DURATION

            addUpdateListener { animation ->
                val progress = animation.animatedValue as Float
                setCurrentTimeMsec((baseTimeMsec + animateThresholdValue * progress).toLong())
            }

            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    // Clearing the field when the animation ends lets setCurrentTime write
                    // positions again.
                    currentTimeAnimator = null
                }
            })

            start()
        }
    }

    private fun setBufferedTimeMsec(bufferedTimeMsec: Long) {
        // Stored here; the seek bars get the buffered value directly from updateSeek.
        bufferedTimeMillis = bufferedTimeMsec
    }

    internal fun setCurrentTimeMsec(currentTimeMsec: Long) {
        // Stores the position and rewrites the seek-time labels in both layouts.
        currentTimeMillis = currentTimeMsec
        updateSeekTime(currentTimeMsec)
    }

    private fun setMovieDuration(length: Long) {
        // A negative length leaves the duration labels unchanged.
        if (length < 0) {
            return
        }
        val videoTime = calcVideoTime(length)
        // The second, third and fourth parts of calcVideoTime serve as hours, minutes and seconds;
        // a nonzero hour part selects the three-part format, and otherwise only minutes and
        // seconds are shown.
        if (videoTime.second > 0) {
            findViewById<TextView>(R.id.movieDuration).setText(context.getString(R.string.formatted_video_time, videoTime.second.format(2), videoTime.third.format(2), videoTime.fourth.format(2)))
            findViewById<TextView>(R.id.movieDurationLand).setText(context.getString(R.string.formatted_video_time, videoTime.second.format(2), videoTime.third.format(2), videoTime.fourth.format(2)))
        } else {
            findViewById<TextView>(R.id.movieDuration).setText(context.getString(R.string.formatted_video_time_short, videoTime.third.format(2), videoTime.fourth.format(2)))
            findViewById<TextView>(R.id.movieDurationLand).setText(context.getString(R.string.formatted_video_time_short, videoTime.third.format(2), videoTime.fourth.format(2)))
        }
    }

    private fun updateSeekTime(currentMs: Long) {
        // Same format choice as setMovieDuration, but applied to the current position and written
        // to both seek-time labels.
        val (_, hours, minuts, seconds) = calcVideoTime(currentMs)
        if (hours > 0) {
            findViewById<TextView>(R.id.seekTime).setText(context.getString(R.string.formatted_video_time, hours.format(2), minuts.format(2), seconds.format(2)))
            findViewById<TextView>(R.id.seekTimeLand).setText(context.getString(R.string.formatted_video_time, hours.format(2), minuts.format(2), seconds.format(2)))
        } else {
            findViewById<TextView>(R.id.seekTime).setText(context.getString(R.string.formatted_video_time_short, minuts.format(2), seconds.format(2)))
            findViewById<TextView>(R.id.seekTimeLand).setText(context.getString(R.string.formatted_video_time_short, minuts.format(2), seconds.format(2)))
        }
    }

    private fun notifyClickPlayAndPose() {
        // Each notify helper does nothing when no listener has been set.
        videoControlListener?.onClickPlayAndPose()
    }

    private fun notifyClickRewind() {
        videoControlListener?.onClickRewind()
    }

    private fun notifyClickForward() {
        videoControlListener?.onClickForward()
    }

    private fun notifyClickReplay() {
        videoControlListener?.onClickReplay()
    }

    private fun notifyClickPick() {
        videoControlListener?.onClickPick()
    }

    private fun notifyClickTweet() {
        videoControlListener?.onClickTweet()
    }

    private fun notifyClickFb() {
        videoControlListener?.onClickFacebook()
    }

    private fun notifyClickPlaybackRate() {
        videoControlListener?.onClickPlaybackRate()
    }

    private fun notifyClickStopNextEpisode() {
        videoControlListener?.onClickStopNextEpisode()
    }

    private fun notifyClickScreenSize() {
        videoControlListener?.onClickScreenSize()
    }

    private fun notifyClickMenu() {
        videoControlListener?.onClickMenu()
    }

    private fun notifySeekStartTrackingTouch() {
        videoControlListener?.onSeekStartTrackingTouch()
    }

    private fun notifySeekStopTrackingTouch(seekTimeMsec: Long) {
        videoControlListener?.onSeekStopTrackingTouch(seekTimeMsec)
    }

    private fun notifySeekForward() {
        videoControlListener?.onClickSeekForward()
    }

    private fun notifySeekRewind() {
        videoControlListener?.onClickSeekRewind()
    }

    private fun notifyClickPayWall() {
        videoControlListener?.onClickPayWall()
    }

    /**
     * Entry point for periodic progress. The labels take the possibly animated path, while both
     * seek bars receive the raw position, buffered time and duration right away.
     */
    fun updateSeek(currentTimeMsec: Long, bufferedTimeMsec: Long, movieDuration: Long) {
        setCurrentTime(currentTimeMsec, bufferedTimeMsec)
        setMovieDuration(movieDuration)
        findViewById<VideoSeekBar>(R.id.seek_bar).updateProgress(movieDuration, currentTimeMsec, bufferedTimeMsec)
        findViewById<VideoSeekBar>(R.id.seek_barLand).updateProgress(movieDuration, currentTimeMsec, bufferedTimeMsec)
    }

    /**
     * Values passed to setVideoState; UPDATE_LAYOUT and PLAY_COMPLETE have no effect there.
     */
    enum class VideoState {
        UPDATE_LAYOUT, PREPARED, PLAY_PLAYING, PLAY_COMPLETE, SCREEN_NORMAL, SCREEN_FULLSCREEN
    }

    enum class EpisodeState {
        SHOW_BOTH, SHOW_REWIND_ONLY, SHOW_FORWARD_ONLY, HIDE_BOTH
    }

}
