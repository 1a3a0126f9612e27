/*
 * A TextureView that owns one ExoPlayer for HLS playback, sizes itself to an aspect ratio read
 * from XML attributes, and reports player state to an OnVideoListener. setHlsUri builds the
 * player, prepares either a downloaded or a streamed HLS source through a read-only cache over
 * OkHttp, uses this view as the video surface, then plays or pauses. updateHlsUri releases that
 * player and builds a new one for the new URL. release() runs when the view leaves the window,
 * after which isInitialized() is false and the control methods do nothing. The listener sets
 * isCompleted and isPrepared, and callers can read both; release() does not reset either flag.
 */
package com.mellatro.academia.ui.common.widget

import android.content.Context
import android.content.res.Configuration
import android.content.res.TypedArray
import android.net.Uri
import android.util.AttributeSet
import android.view.TextureView
import android.view.View
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory
import com.google.android.exoplayer2.offline.DownloadHelper
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.FileDataSource
import com.google.android.exoplayer2.upstream.cache.Cache
import com.google.android.exoplayer2.upstream.cache.CacheDataSource
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory
import com.mellatro.academia.R
import com.mellatro.academia.io.http.UserAgent
import com.mellatro.academia.io.http.client.HttpClient
import com.mellatro.academia.params.PlayBackRateType
import com.mellatro.academia.util.exo.AcExoDownloadTracker
import com.mellatro.academia.util.exo.DownloadCache
import java.util.concurrent.TimeUnit
import okhttp3.CacheControl
import org.kodein.di.KodeinAware
import org.kodein.di.android.kodein
import org.kodein.di.generic.instance
import timber.log.Timber

class ExoVideoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : TextureView(context, attrs), KodeinAware {
    /**
     * Dependencies are resolved lazily from the context's Kodein container, so the first real
     * lookup happens in prepareHls, not at construction.
     */
    override val kodein by kodein(context)
    private val ua: UserAgent by instance()
    private val cache: DownloadCache by instance()
    private val client: HttpClient by instance()
    private val downloadTracker: AcExoDownloadTracker by instance()

    interface OnDetachWindowListener {
        fun onDetach()
    }

    interface OnVideoListener {
        fun onVideoError(view: ExoVideoView)
        fun onVideoPlay(view: ExoVideoView)
        fun onVideoReady(view: ExoVideoView)
        fun onVideoPrepared(view: ExoVideoView)
        fun onVideoCompleted(view: ExoVideoView)
        fun onVideoLoading(view: ExoVideoView)
    }

    var isCompleted: Boolean = false
    var isPrepared: Boolean = false

    /**
     * Width divided by height, used by onMeasure; initRatio always overwrites this default in
     * init.
     */
    private var ratio = 1.78f
    /**
     * Volume saved by mute() and restored by unmute(); it is 0 until mute() runs, so calling
     * unmute() first silences the player.
     */
    private var currentVolume = 0f
    private var fixedMute = false
    private var onVideoListener: OnVideoListener? = null
    private var listener: OnDetachWindowListener? = null
    private var exoPlayer: SimpleExoPlayer? = null

    init {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.ExoVideoView)
        // The finally block recycles the TypedArray even if reading an attribute throws.
        try {
            initRatio(typedArray)
            initMuteSetting(typedArray)
        } finally {
            typedArray?.recycle()
        }
    }

    /**
     * One dimension comes from the parent and the other is derived: in portrait a 1080 px width
     * with ratio 1.78 gives 1080 / 1.78 = 606 px height, and in landscape a 1080 px height gives
     * 1080 * 1.78 = 1922 px width.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        when {
            resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT -> {
                val width = View.MeasureSpec.getSize(widthMeasureSpec)
                setMeasuredDimension(width, (width / ratio).toInt())
            }
            else -> {
                val height = View.MeasureSpec.getSize(heightMeasureSpec)
                setMeasuredDimension((height * ratio).toInt(), height)
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // The player is freed before the detach listener runs, so the listener sees
        // isInitialized() as false.
        if (!isInEditMode) {
            release()
            listener?.onDetach()
        }
    }

    fun setVideoListener(listener: OnVideoListener) {
        this.onVideoListener = listener
    }

    fun setOnDetachWindowListener(listener: OnDetachWindowListener) {
        this.listener = listener
    }

    fun isInitialized(): Boolean {
        return exoPlayer != null
    }

    /**
     * Does nothing if the URL is null or empty, or if a player already exists; use updateHlsUri to
     * switch sources. The order matters: the player must exist before volume, scaling and prepare,
     * and the surface is attached before playback starts.
     */
    fun setHlsUri(url: String?, autoPlayMode: Boolean = true, enableAudio: Boolean = true) {
        if (isInEditMode) return
        if (url.isNullOrEmpty() || isInitialized()) return
        initPlayer()
        // The volume is zeroed before mute() can run, so mute() saves 0 and a later unmute() stays
        // silent.
        if (fixedMute) {
            exoPlayer?.volume = 0f
        }
        setScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING)
        prepareHls(url)
        attachTextureView()
        if (autoPlayMode) {
            play()
        } else {
            pause()
        }
        if (!enableAudio) {
            mute()
        }
    }

    /**
     * enableAudio is not passed to setHlsUri, so the rebuilt player uses its default and has audio
     * on.
     */
    fun updateHlsUri(
        url: String?,
        withSeek: Boolean = false,
        autoPlayMode: Boolean = true
    ) {
        if (isInEditMode) return
        if (url.isNullOrEmpty()) return
        if (!isInitialized()) {
            setHlsUri(url, autoPlayMode)
            return
        }
        // The position is read before release() drops the player; it is 0 for a fresh player and
        // is applied to the new one only when withSeek is true.
        val position = exoPlayer?.currentPosition ?: 0L
        release()
        setHlsUri(url, autoPlayMode)
        if (withSeek) {
            exoPlayer?.seekTo(position)
        }
    }

    fun setScalingMode(
        @C.VideoScalingMode scalingMode: Int
    ) {
        exoPlayer?.videoScalingMode = scalingMode
    }

    fun isPlaying(): Boolean {
        // This reflects the play intent, so it is true while the player is buffering and before
        // the first frame appears.
        return exoPlayer?.playWhenReady ?: false
    }

    fun play() {
        exoPlayer?.playWhenReady = true
    }

    fun pause() {
        exoPlayer?.playWhenReady = false
    }

    fun switchPlayBackRate(type: PlayBackRateType) {
        // Only the speed changes; the pitch stays at 1.
        exoPlayer?.playbackParameters = PlaybackParameters(type.rate, 1f)
    }

    fun seekToPlay(position: Long) {
        // Negative targets, for example from a rewind past the start, are clamped to 0.
        if (position < 0) {
            exoPlayer?.seekTo(0)
            return
        }
        exoPlayer?.seekTo(position)
    }

    fun fastForward(forwardMillis: Long = 15000) {
        val position = exoPlayer?.currentPosition ?: 0L
        // The result is capped at the duration: at 10000 ms into a 20000 ms video, 10000 + 15000 =
        // 25000 becomes 20000.
        seekToPlay(Math.min(position + forwardMillis, exoPlayer?.duration ?: 0L))
    }

    fun rewind(millis: Long = 15000) {
        val position = exoPlayer?.currentPosition ?: 0L
        // At 5000 ms, 5000 - 15000 = -10000 is raised to 0.
        seekToPlay(Math.max(position - millis, 0L))
    }

    fun mute() {
        currentVolume = exoPlayer?.volume ?: 0f
        exoPlayer?.volume = 0f
    }

    fun unmute() {
        exoPlayer?.volume = currentVolume
    }

    fun getDuration() = exoPlayer?.duration ?: 0L

    fun getCurrentPosition() = exoPlayer?.currentPosition ?: 0L

    fun getBufferedPosition() = exoPlayer?.bufferedPosition ?: 0L

    /**
     * Setting the field to null makes isInitialized() false and lets a later setHlsUri build a new
     * player.
     */
    fun release() {
        exoPlayer?.stop()
        exoPlayer?.release()
        exoPlayer?.clearVideoTextureView(this)
        exoPlayer = null
    }

    private fun initMuteSetting(typedArray: TypedArray) {
        fixedMute = typedArray.getBoolean(R.styleable.ExoVideoView_fixedMute, false)
    }

    /**
     * ratioWidth / ratioHeight, each defaulting to 1; for example 16 and 9 give 1.777, and with
     * neither attribute set the result is 1.0.
     */
    private fun initRatio(typedArray: TypedArray) {
        ratio = typedArray.getFloat(R.styleable.ExoVideoView_ratioWidth, 1f)
        val ratioHeight = typedArray.getFloat(R.styleable.ExoVideoView_ratioHeight, 1f)
        ratio /= ratioHeight
    }

    private fun initPlayer() {
        // Adaptive track selection lets the player switch between HLS variant bitrates.
        exoPlayer = SimpleExoPlayer.Builder(context, DefaultRenderersFactory(context))
            .setTrackSelector(DefaultTrackSelector(context, AdaptiveTrackSelection.Factory()))
            .build()
        exoPlayer?.addListener(object : Player.EventListener {
            override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {}
            override fun onSeekProcessed() {}
            override fun onTracksChanged(
                trackGroups: TrackGroupArray,
                trackSelections: TrackSelectionArray
            ) {}
            // End of playback is checked first. Until the first READY, every other state is
            // reported as loading. The first READY fires ready, then prepared, then play if
            // playback was requested. After that, only isPrepared stays true, so later READY and
            // buffering states go to the last two branches.
            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                when {
                    playbackState == Player.STATE_ENDED -> {
                        // Repeated ENDED callbacks are ignored until a later READY with
                        // playWhenReady clears isCompleted.
                        if (isCompleted) return
                        isCompleted = true
                        // Clearing playWhenReady at the end means isPlaying() reports false
                        // afterwards.
                        exoPlayer?.playWhenReady = false
                        onVideoListener?.onVideoCompleted(this@ExoVideoView)
                    }
                    !isPrepared -> {
                        when {
                            playbackState == Player.STATE_READY -> {
                                onVideoListener?.onVideoReady(this@ExoVideoView)
                                isPrepared = true
                                onVideoListener?.onVideoPrepared(this@ExoVideoView)
                                if (playWhenReady) {
                                    onVideoListener?.onVideoPlay(this@ExoVideoView)
                                }
                            }
                            else -> {
                                onVideoListener?.onVideoLoading(this@ExoVideoView)
                            }
                        }
                    }
                    playbackState == Player.STATE_READY -> {
                        onVideoListener?.onVideoReady(this@ExoVideoView)
                        if (playWhenReady) {
                            // Clearing the flag here lets a replay after a seek or play report
                            // completion again.
                            isCompleted = false
                            onVideoListener?.onVideoPlay(this@ExoVideoView)
                        }
                    }
                    else -> {
                        onVideoListener?.onVideoLoading(this@ExoVideoView)
                    }
                }
            }
            override fun onLoadingChanged(isLoading: Boolean) {}
            override fun onPositionDiscontinuity(reason: Int) {}
            override fun onRepeatModeChanged(repeatMode: Int) {}
            // Errors are only logged and forwarded; the player is kept, so the listener decides
            // whether to release it.
            override fun onPlayerError(error: ExoPlaybackException) {
                Timber.e(error)
                onVideoListener?.onVideoError(this@ExoVideoView)
            }
            override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {}
        })
    }

    /**
     * A URL that the download tracker knows is played from its DownloadRequest through
     * DownloadHelper; any other URL streams as HLS. Both use the same cache-backed factory.
     */
    private fun prepareHls(url: String?) {
        if (url == null) {
            return
        }

        // Network reads go through the HLS OkHttp client with the app user agent and a
        // Cache-Control that accepts HTTP responses up to 15 minutes old.
        val dataSourceFactory = buildReadOnlyCacheDataSource(
            OkHttpDataSourceFactory(
                client.hlsClient,
                ua.academia,
                CacheControl.Builder().maxAge(15, TimeUnit.MINUTES).build()
            ), cache.acExoCache)

        val uri = Uri.parse(url)
        val downloadRequest = downloadTracker.getDownloadRequest(uri)
        if (downloadRequest != null) {
            // ダウンロードリクエストがある場合はDownloadHelperを使用する
            val mediaSource = DownloadHelper.createMediaSource(downloadRequest, dataSourceFactory)
            exoPlayer?.prepare(mediaSource)
        } else {
            val mediaSource = HlsMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(url))
            exoPlayer?.prepare(mediaSource)
        }
    }

    private fun attachTextureView() {
        exoPlayer?.setVideoTextureView(this)
    }

    private fun buildReadOnlyCacheDataSource(
        upstreamFactory: DataSource.Factory,
        cache: Cache
    ): CacheDataSourceFactory {
        // Cache reads use FileDataSource. The null cache-write sink means streamed data is never
        // written to the cache, so only existing content is read from it.
        // FLAG_IGNORE_CACHE_ON_ERROR switches to the upstream source when a cache read fails.
        return CacheDataSourceFactory(
            cache,
            upstreamFactory,
            FileDataSource.Factory(),
            null,
            CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR,
            null
        )
    }
}
