/*
 * Wraps a preview seek bar and a muted preview video player. The host feeds playback through
 * updateProgress, which scales milliseconds onto the bar, and calls setHlsUri to load the preview
 * stream and hook the bar's preview events. While the user drags, startPreview sets
 * ignoreUpdateSeek so host updates stop moving the bar. During the drag, loadPreview turns each
 * bar position into a rounded time, seeks the preview and updates the time label, and stopPreview
 * hands the last time to the stop listener. updateProgress must have supplied a non-zero duration
 * before a drag produces any seek.
 */
package com.mellatro.academia.ui.common.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import com.github.rubensousa.previewseekbar.base.PreviewView
import com.mellatro.academia.R
import com.mellatro.academia.extension.format
import com.mellatro.academia.extension.hide
import com.mellatro.academia.extension.show
import com.mellatro.academia.ui.common.widget.ExoVideoView
import kotlinx.android.synthetic.main.view_video_seekbar.view.*
import kotlin.math.pow

/**
 * 動画再生SeekBarレイアウト
 * [R.layout.view_video_seekbar]
 */
class VideoSeekBar(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs) {

    /**
     * True between startPreview and stopPreview, and shared by the preview callbacks and
     * updateProgress.
     */
    private var ignoreUpdateSeek = false
    private var duration: Long = 0L
    /**
     * Last time computed by loadPreview, reported when the drag stops and used as the start point
     * of the next preview.
     */
    private var seekToMs: Long = 0L

    private var stopListener: ((Long) -> Unit)? = null
    private var startListener: (() -> Unit)? = null
    private var seekTimeListener: ((Long) -> Unit)? = null
    private var stateListener: ((State) -> Unit)? = null
    private var previewChangeListener: PreviewView.OnPreviewChangeListener? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.view_video_seekbar, this)
    }

    fun setOnStopTrackingTouch(listener: ((Long) -> Unit)?) {
        stopListener = listener
    }

    fun setOnStartTrackingTouch(listener: (() -> Unit)?) {
        startListener = listener
    }

    fun setOnUpdateSeekTimeListener(listener: ((Long) -> Unit)?) {
        seekTimeListener = listener
    }

    fun setOnSeekBarStateListener(listener: ((State) -> Unit)?) {
        stateListener = listener
    }

    fun release() {
        previewPlayerView?.release()
    }

    fun setHlsUri(uri: String?) {
        // エディタ表示時は何もしない
        if (isInEditMode) {
            return
        }

        // A null or empty URI leaves the player and the bar's listeners as they were.
        if (uri.isNullOrEmpty()) return

        updateSeekTime(0)

        previewPlayerView.setHlsUri(url = uri, autoPlayMode = false, enableAudio = false)
        // With autoplay off, the prepared preview is started and paused right away, and its other
        // events are ignored.
        previewPlayerView.setVideoListener(object : ExoVideoView.OnVideoListener {
            override fun onVideoPrepared(videoView: ExoVideoView) {
                previewPlayerView.play()
                previewPlayerView.pause()
            }

            override fun onVideoReady(videoView: ExoVideoView) {}
            override fun onVideoLoading(videoView: ExoVideoView) {}
            override fun onVideoPlay(videoView: ExoVideoView) {}
            override fun onVideoCompleted(videoView: ExoVideoView) {}
            override fun onVideoError(videoView: ExoVideoView) {}
        })

        // Drop the listener from an earlier call so that repeated setHlsUri calls do not stack
        // listeners on the bar.
        previewChangeListener?.let { exo_progress.removeOnPreviewChangeListener(it) }
        previewChangeListener = object : PreviewView.OnPreviewChangeListener {
            override fun onStartPreview(previewView: PreviewView?) {
                startPreview()
            }

            override fun onStopPreview(previewView: PreviewView?) {
                stopPreview()
            }

            override fun onPreview(previewView: PreviewView, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    loadPreview(progress, previewView.max)
                }
            }
        }.also { exo_progress.addOnPreviewChangeListener(it) }
    }

    /**
     * Returns true once the bar position reaches 99% of max; for example, max 1000, duration
     * 200000 and position 198000 give 990, which is 0.99 of max, so the result is true.
     */
    fun updateProgress(duration: Long, position: Long, bufferedPosition: Long): Boolean {
        this.duration = duration

        // Duration is stored before this check so loadPreview still has it while a drag suppresses
        // bar updates.
        if (ignoreUpdateSeek) return false

        // 整数除算を避けるためFloatで計算
        val max = exo_progress.max.toFloat()
        val dur = duration.toFloat()
        val percentPosition = (position / dur * max).toInt()
        val percentBufferedPosition = (bufferedPosition / dur * max).toInt()

        // プログレス
        exo_progress.progress = percentPosition
        exo_progress.secondaryProgress = percentBufferedPosition

        seekTimeListener?.invoke(position)

        // 99%以上で完了とみなす
        return (percentPosition / max) >= 0.99
    }

    private fun stopPreview() {
        previewPlayerView.hide()
        stopListener?.invoke(seekToMs)
        stateListener?.invoke(State.PREVIEW_STOP)
        ignoreUpdateSeek = false
    }

    private fun startPreview() {
        previewPlayerView.show()
        previewPlayerView.play()
        // Seeks to the time from the previous drag, or 0 before any drag.
        previewPlayerView.seekToPlay(seekToMs)
        previewPlayerView.pause()
        startListener?.invoke()
        stateListener?.invoke(State.PREVIEW_START)
        ignoreUpdateSeek = true
    }

    private fun loadPreview(currentPosition: Int, max: Int) {
        // 動画の長さが未設定の場合は何もしない
        if (duration == 0L) {
            return
        }

        // 小数点以下2桁にする。1分未満の動画は小数点1桁
        val decimal = roundOffset(
            currentPosition.toFloat() / max.toFloat(),
            if (duration >= ROUND_DECIMALS_THRESHOLD) {
                2
            } else {
                1
            }
        )
        // For example, bar 333 of 1000 with duration 120000 rounds 0.333 to 0.33, giving 39600 ms;
        // with duration 30000 it rounds to 0.3, giving 9000 ms.
        val seekTimeMs = (decimal * duration).toLong()
        updateSeekTime(currentMs = seekTimeMs)

        seekTimeListener?.invoke(seekTimeMs)

        previewPlayerView.play()
        previewPlayerView.seekToPlay(seekTimeMs)
        previewPlayerView.pause()

        this.seekToMs = seekTimeMs
    }

    private fun roundOffset(offset: Float, scale: Int): Float {
        // Math.round returns a Long, which is divided by the power of ten as a Double; for
        // example, 0.333 at scale 2 gives 33 / 100.0 = 0.33.
        return (Math.round(offset * 10.0.pow(scale)) / 10.0.pow(scale)).toFloat()
    }

    private fun updateSeekTime(currentMs: Long) {
        // For example, 3725000 ms gives 3725 s, hour 1, min 62 - 60 = 2 and sec 3725 - 120 - 3600
        // = 5.
        val timeSec = currentMs / 1000
        val hour = timeSec / 60 / 60
        val min = timeSec / 60 - (hour * 60)
        val sec = timeSec - (min * 60) - (hour * 60 * 60)
        progress_seek_time.text = context.getString(
            R.string.video_countdown_timer,
            hour.format(2), min.format(2), sec.format(2)
        )
    }

    enum class State {
        PREVIEW_START,
        PREVIEW_STOP,
    }

    companion object {
        // 1分（60,000ミリ秒）未満か、それ以上かで小数点以下の桁数を調整する
        private const val ROUND_DECIMALS_THRESHOLD = 60 * 1000
    }
}
