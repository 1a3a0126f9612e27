/*
 * Plays lesson audio as a started Android service that binds nothing: the companion helpers build
 * intents, and onStartCommand dispatches them by a command-type extra. A start command reads an
 * AudioPlayable and works out whether it is online. It then builds a fresh ExoPlayer over an HLS
 * source read through a download cache, seeks to the remembered position and plays; offline items
 * wait for the presenter to return their DownloadVideo first. A player listener reacts to the end
 * of playback by moving to the next video of a MOOC series or by rewinding. Each playback change
 * reposts one foreground media notification, and onDestroy reports progress, stores the position,
 * releases the player and removes the notification.
 */
package com.mellatro.academia.ui.audio

import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.media.app.NotificationCompat.MediaStyle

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
import com.mellatro.academia.extension.observeOnMainThread
import com.mellatro.academia.extension.startService
import com.mellatro.academia.extension.stopService
import com.mellatro.academia.extension.subscribeOnIo
import com.mellatro.academia.extension.toPixel
import com.mellatro.academia.io.http.UserAgent
import com.mellatro.academia.io.http.client.HttpClient
import com.mellatro.academia.model.AudioPlayable
import com.mellatro.academia.model.DownloadVideo
import com.mellatro.academia.model.PushNotification
import com.mellatro.academia.model.Video
import com.mellatro.academia.model.VideoSeries
import com.mellatro.academia.params.Constants
import com.mellatro.academia.params.MovieType
import com.mellatro.academia.params.PlayBackRateType
import com.mellatro.academia.params.Size
import com.mellatro.academia.ui.main.BootstrapActivity
import com.mellatro.academia.usecase.ImageFacade
import com.mellatro.academia.util.device.DeviceInfo
import com.mellatro.academia.util.exo.AcExoDownloadTracker
import com.mellatro.academia.util.exo.DownloadCache
import com.mellatro.academia.util.user.AcademiaUserManager
import com.mellatro.academia.util.video.VideoDecryptionParamMap
import com.mellatro.academia.util.video.VideoPlayTimeMap

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy

import java.util.concurrent.TimeUnit

import okhttp3.CacheControl

import org.kodein.di.Kodein
import org.kodein.di.android.kodein
import org.kodein.di.generic.instance

import timber.log.Timber

/**
 * Serves as the view for AudioPlayerPresenter, which calls back onGetDownloadMovie and
 * onGetDownloadMovies; the lateinit exoPlayer must exist before startInitializeAudioPlayer,
 * setupNotification, play or pause run, since none of them checks it.
 */
class AudioPlayerService : Service(), AudioPlayerContract.View{

    companion object {
        /**
         * Both media and move actions use the value 0, but they never clash because each is read
         * only under its own command type.
         */
        private const val MEDIA_ACTION_TOGGLE_PLAYBACK = 0

        private const val MOVE_ACTION_TRANSITION_TO_SCREEN = 0

        /**
         * Broadcast actions fired by the notification's buttons and content tap; setupNotification
         * limits each intent to this app's package.
         */
        const val ACTION_MOVE = "com.mellatro.academia.ui.videoPlayer.action.move"

        const val ACTION_SWITCH_PLAYBACK = "com.mellatro.academia.ui.videoPlayer.action.switchplayback"

        const val ACTION_STOP = "com.mellatro.academia.ui.videoPlayer.action.stop"

        /**
         * One id is shared by every startForeground call and by removeNotification, so each repost
         * replaces the same notification.
         */
        private const val NOTIFICATION_ID = Int.MAX_VALUE - 1

        /**
         * Command types read from INTERNAL_EXTRA_COMMAND; a missing extra reads as -1 and falls to
         * the branch that stops the service.
         */
        private const val COMMAND_TYPE_MEDIA_ACTION = 0

        private const val COMMAND_TYPE_START_ACTION = 1

        private const val COMMAND_TYPE_MOVE_ACTION = 2

        private const val INTERNAL_EXTRA_ACTION = "extra_action"

        private const val INTERNAL_EXTRA_COMMAND = "extra_command"

        private const val INTERNAL_EXTRA_AUDIO_SOURCE = "extra_audio_source"

        /**
         * Milliseconds taken off the stop position before it is stored, so the next start with
         * seeking replays a little of what was heard; see onFinish.
         */
        private  const val PLAY_POSITION_REWIND_MILLIS = 2000

        /**
         * Flips play and pause of the running player; if no player has been built yet,
         * togglePlayback returns without effect.
         */
        fun mediaActionSwitchPlayback(context: Context) {
            val intent = Intent(context, AudioPlayerService::class.java).apply {
                putExtra(INTERNAL_EXTRA_COMMAND, COMMAND_TYPE_MEDIA_ACTION)
                putExtra(INTERNAL_EXTRA_ACTION, MEDIA_ACTION_TOGGLE_PLAYBACK)
            }
            intent.startService(context)
        }

        /**
         * The AudioPlayable travels as a Parcelable extra, and each call rebuilds the player from
         * scratch in onStartCommand.
         */
        fun startAction(context: Context, audioPlayable: AudioPlayable) {
            val intent = Intent(context, AudioPlayerService::class.java).apply {
                putExtra(INTERNAL_EXTRA_COMMAND, COMMAND_TYPE_START_ACTION)
                putExtra(INTERNAL_EXTRA_AUDIO_SOURCE, audioPlayable)
            }
            intent.startService(context)
        }

        /**
         * Stops the service and opens BootstrapActivity with a PushNotification built from the
         * current source.
         */
        fun move(context: Context) {
            val intent = Intent(context, AudioPlayerService::class.java).apply {
                putExtra(INTERNAL_EXTRA_COMMAND, COMMAND_TYPE_MOVE_ACTION)
                putExtra(INTERNAL_EXTRA_ACTION, MOVE_ACTION_TRANSITION_TO_SCREEN)
            }
            intent.startService(context)
        }

        fun stop(context: Context) {
            val intent = Intent(context, AudioPlayerService::class.java)
            intent.stopService(context)
        }
    }

    override val kodein: Kodein by kodein()

    /**
     * Holds the thumbnail loads started by setupNotification; it is cleared in onDestroy.
     */
    private val disposables = CompositeDisposable()

    private lateinit var presenter: AudioPlayerPresenter

    private val cache: DownloadCache by instance()

    private val imageFacade: ImageFacade by instance()

    private val downloadTracker: AcExoDownloadTracker by instance()


    /**
     * 音声のソースです。
     */
    private var audioSource: AudioPlayable? = null


    /**
     * オフライン時，Preparer 用のダウンロード情報です。
     */
    private var downloadVideosList: List<DownloadVideo> = listOf()
    /**
     * Set by onGetDownloadMovie; while it is non-empty, currentMovieId prefers its id, and offline
     * notifications take its thumbnail.
     */
    private var downloadVideo: DownloadVideo = DownloadVideo.empty()


    /**
     * オンライン時の，現在プレイ中の Video のインスタンスです。
     * 未設定時は　[Video.empty],
     * [isOnline]=false 時は未使用です。
     */
    private var currentVideo: Video = Video.empty()


    /**
     * 動画（単品または一覧ひとまとまり）のソースです。
     */
    private var videoSeries : VideoSeries = VideoSeries.empty()


    /**
     * _online_ for [MovieType.ON_DEMAND] or [MovieType.MOOC],
     * _offline_ for [MovieType.OFFLINE].
     */
    private var isOnline = true


    /** プレイヤーの動作状態の変数群です。 */
    // プレイ中の動画URL がローカルリソースになっている場合は true
    // 解除されるまで値を保持します。
    private var isUsingLocalResource = false


    /** 初始化された場合に真になる */
    var isPrepared = false


    /**
     * 動画が再生完了した場合に true となり，再び再生が始まると false に戻ります。
     * 永続化処理は行っていません。
     */
    var isCompleted = false


    /**
     * for ExoPlayer
     */
    private lateinit var exoPlayer: SimpleExoPlayer



    private val videoDecryptionParamMap: VideoDecryptionParamMap by instance()


    private val client: HttpClient by instance()

    private val ua: UserAgent by instance()

    private val device: DeviceInfo by instance()

    private val manager: AcademiaUserManager by instance()




    /**
     * Set from each start command; it decides whether playback starts at once or after the
     * presenter lookup, whether auto-advance may apply, and where the notification icon comes
     * from.
     */
    private var videoType: MovieType = MovieType.UNKNOWN


    // region Lifecycle Method

    override fun onCreate() {
        super.onCreate()
        // Created before any start command is handled, because that handling calls the presenter
        // for download lookups.
        presenter = AudioPlayerPresenter(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        // A null intent or a missing command extra lands in the else branch and stops the service.
        when (intent?.getIntExtra(INTERNAL_EXTRA_COMMAND, -1)) {
            //region COMMAND_TYPE_START_ACTION
            COMMAND_TYPE_START_ACTION -> {

                // 音声情報を元に必要なメソッドを呼ぶ
                audioSource = intent?.getParcelableExtra(INTERNAL_EXTRA_AUDIO_SOURCE)
                // If the source extra is absent, nothing below runs and the service stays up
                // without a player.
                audioSource?.let {
                    videoType = it.type
                    // Every type except OFFLINE counts as online, UNKNOWN included.
                    isOnline = videoType != MovieType.OFFLINE

                    // The current video is found by matching the source's videoId inside the
                    // series; with no match it falls back to Video.empty().
                    it.series?.let {series ->
                        this.videoSeries = series
                        this.currentVideo = series.videos.firstOrNull {video ->
                            video.id == it.videoId
                        } ?: Video.empty()
                    }

                    videoSeries = it.series ?: VideoSeries.empty()
                    // Online only: the downloaded items of this series arrive later in
                    // onGetDownloadMovies, and getMovieUri checks them when advancing to the next
                    // video.
                    if (isOnline) presenter.getDownloadMovies(videoSeries.id)
                    // ExoPlayer に音声ソースのフェッチ
                    val uri = Uri.parse(it.url)
                    // The player is rebuilt before the type branch because both
                    // startInitializeAudioPlayer and the later offline callback touch exoPlayer.
                    prepareExoPlayerFromURL(uri)
                    // MOOC and ON_DEMAND start at once from the remembered time, and OFFLINE waits
                    // for the presenter's DownloadVideo. Other types leave the player prepared but
                    // not playing, since playWhenReady starts false, and post no notification.
                    when (videoType) {

                        MovieType.MOOC ->
                            startInitializeAudioPlayer(it.videoId)
                        MovieType.ON_DEMAND ->
                            startInitializeAudioPlayer(it.videoId)
                        MovieType.OFFLINE ->
                            presenter.getDownloadMovie(it.videoId)
                        else -> {}

                    }
                }
            }
            //endregion

            //region COMMAND_TYPE_MEDIA_ACTION
            COMMAND_TYPE_MEDIA_ACTION -> {
                // Unknown action values are ignored and the service keeps running.
                when (intent?.getIntExtra(INTERNAL_EXTRA_ACTION, -1)) {
                    MEDIA_ACTION_TOGGLE_PLAYBACK -> {
                        togglePlayback()
                    }
                }
            }
            //endregion

            //region COMMAND_TYPE_MOVE_ACTION
            COMMAND_TYPE_MOVE_ACTION -> {
                when (intent?.getIntExtra(INTERNAL_EXTRA_ACTION, -1)) {
                    MOVE_ACTION_TRANSITION_TO_SCREEN -> {
                        // サービスを止めて画面へ遷移する
                        stopSelf()
                        // The activity is opened from applicationContext, so it needs a new task;
                        // see the flags in startBootStrap.
                        startBootStrap()
                    }
                }
            }
            //endregion

            // unexpected start
            else -> {
                stopSelf()
            }
        }

        // If the process is killed, the system does not recreate the service with a null intent.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        // プレイヤー未生成のまま停止された場合は後処理をしない
        if (::exoPlayer.isInitialized) {
            // onFinish runs before release because it reads the position and duration from the
            // player.
            onFinish()
            exoPlayer.release()
        }

        // Disposing pending thumbnail loads keeps their success callback from calling
        // startForeground after destroy.
        disposables.clear()

        removeNotification()
    }

    override fun onBind(intent: Intent?): IBinder? = null
    // endregion

    /**
     * オフライン動画情報の取得後に，プレーヤー動作を開始させます。
     */
    override fun onGetDownloadMovie(video: DownloadVideo) {
        // Marks the play as local, so progress reports carry that flag; the player was already
        // prepared from the source url, and this step only seeks and plays.
        downloadVideo = video
        isUsingLocalResource = true
        startInitializeAudioPlayer(video.movieId)
    }

    /**
     * The list is replaced whole and read only by getSpecifiedLocalResourceUri; until it arrives,
     * lookups find nothing and streaming URLs are used.
     */
    override fun onGetDownloadMovies(videos: List<DownloadVideo>) {
        downloadVideosList = videos

    }

    private fun onPrepared() {
    }

    private fun onFinish() {

        // 1. 視聴ログ
        sendProgressIfNeeded(exoPlayer.currentPosition, exoPlayer.duration)

        // 2. 再生位置の記憶
        val memoryPosition =
                if (exoPlayer.currentPosition - PLAY_POSITION_REWIND_MILLIS > 0)
                    // For a position of 5000 this stores 3000; at 2000 or below the raw position
                    // is kept, so 1500 stays 1500 rather than dropping to 0.
                    exoPlayer.currentPosition - PLAY_POSITION_REWIND_MILLIS
                else
                    exoPlayer.currentPosition

        audioSource?.let {
            // The key is the current source's videoId; after forwardToNext this is the id of the
            // video that was advanced to.
            VideoPlayTimeMap.put(it.videoId, memoryPosition)
        }

        // 3. 停止
        stopSelf()
    }


    // region Private Method
    private fun createPushNotification(): PushNotification {
        // The title and thumbnail come from the source, with the string built from
        // on_demand_movie_with_series_schema and the series and video ids; each falls back to an
        // empty string or 0 when there is no source.
        return PushNotification(
                audioSource?.title ?: "",
                "",
                getString(
                        R.string.on_demand_movie_with_series_schema,
                        audioSource?.seriesId ?: 0,
                        audioSource?.videoId ?: 0
                ),
                audioSource?.imageUrl ?: ""
        )
    }

    private fun startBootStrap() {
        // 音声ソースが無い場合は何もしない
        audioSource ?: return

        val intent = Intent(applicationContext, BootstrapActivity::class.java).apply {
            // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a non-activity
            // context; the clear flags replace any existing task with this one.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
            putExtra(Constants.NOTIFICATION_MODEL_KEY, createPushNotification())
        }
        application.startActivity(intent)
    }

    /**
     * 動画の視聴ログ送信判定依頼します。
     * 判定処理は[AudioPlayerPresenter]に移譲されています。
     */
    private fun sendProgressIfNeeded(currentPosition: Long, totalDuration: Long) {
        val source = audioSource ?: return

        // ExoPlayer reports a negative duration until it knows the length, so those reports are
        // skipped.
        if (currentPosition < 0 || totalDuration <= 0) return
        // Passing isOnline and isUsingLocalResource lets the presenter tell streamed play from
        // local play.
        presenter.sendProgressIfNeeded(
                // An event's audio carries no series, only the ids.
                source.seriesId,
                source.videoId,
                currentPosition,
                totalDuration,
                isOnline,
                isUsingLocalResource
        )
    }


    /**
     * Used when playback ends without auto-advance and when no next video can be played; reposting
     * the notification switches its button back to play.
     */
    private fun rewindToBeginningOfData() {
        pause()
        exoPlayer.seekTo(0)
        setupNotification()
    }

    private fun togglePlayback() {
        if (!::exoPlayer.isInitialized)
            return
        // Reads playWhenReady rather than the actual playing state, so a player that is buffering
        // counts as playing and gets paused.
        if (exoPlayer.playWhenReady)
            pause()
        else
            play()

        // Reposted after the change so the button's icon and label match the new state.
        setupNotification()
    }




    // region Playback control method
    private fun onCompleted() {

        /** 再生リスト終盤時の処理 */
        if (isOnline && videoType == MovieType.MOOC
                && audioSource?.needAutoPlay == true)
            forwardToNext()
        else
            rewindToBeginningOfData()
    }
    private fun forwardToNext() {

        // Progress for the finished video is sent before currentVideo and audioSource are
        // replaced, because the ids are read from audioSource.
        sendProgressIfNeeded(exoPlayer.currentPosition, exoPlayer.duration)

        currentVideo = getNextMovie()
        // Advancing stops at the end of the series or when the user lacks authority for the next
        // video.
        if (currentVideo.isEmpty() || !currentVideo.hasAuthority(manager)) {
            rewindToBeginningOfData()

        } else {

            // The source is rebuilt from the next video, so later progress, stored positions and
            // notifications use its ids.
            audioSource =
                    AudioPlayable.reCreateFromSpecifiedVideo(currentVideo, audioSource ?: AudioPlayable.empty())
            // getMovieUri prefers a downloaded copy of the next video and otherwise uses its sound
            // URL.
            val uri = Uri.parse(getMovieUri())
            prepareExoPlayerFromURL(uri)

            audioSource?.let {
                // needSeek is false, so the next video starts at 0 rather than at its remembered
                // time.
                startInitializeAudioPlayer(it.videoId,false)
            }
        }
    }
    private fun play() {
        exoPlayer.playWhenReady = true
    }

    private fun pause() {
        exoPlayer.playWhenReady = false
    }
    // endregion

    // region Initialization
    private fun startInitializeAudioPlayer(videoId: Long, needSeek: Boolean = true) {
        when (needSeek) {
            true -> prepareVideo(
                    VideoPlayTimeMap.getTime(videoId),
                    manager.playbackRate
            )
            else -> prepareVideo(0, manager.playbackRate)
        }

        setupNotification()
    }

    private fun initPlayer() {
        // Builds a new player with adaptive track selection; the listener below drives isPrepared,
        // isCompleted and onCompleted.
        exoPlayer = SimpleExoPlayer.Builder(
                this,
                DefaultRenderersFactory(this))
                .setTrackSelector(DefaultTrackSelector(this, AdaptiveTrackSelection.Factory()))
                .build()
                .apply {
                    addListener(object : Player.EventListener {
                        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {

                            // Setting playWhenReady to false fires this callback again while still
                            // ENDED, so the isCompleted guard keeps onCompleted to one run per
                            // end.
                            if(playbackState == Player.STATE_ENDED) {
                                /* 完了判定 */
                                if(isCompleted) return
                                isCompleted = true
                                exoPlayer.playWhenReady = false
                                onCompleted()

                            } else {
                                // Until the first READY, other states are ignored; afterward,
                                // READY while playing clears isCompleted so the next end is
                                // handled again.
                                if(!isPrepared) {
                                    if(playbackState == Player.STATE_READY) {
                                        isPrepared = true
                                        onPrepared()
                                    }
                                    return
                                }

                                if(playbackState == Player.STATE_READY && playWhenReady) {
                                    /* 再生中 ～～ */
                                    isCompleted = false
                                }
                            }
                        }
                        // Errors are only logged; the player drops to the idle state and the
                        // notification is left as it was.
                        override fun onPlayerError(error: ExoPlaybackException) {
                            Timber.e(error)
                        }
                        override fun onLoadingChanged(isLoading: Boolean) {
                        }
                        override fun onPositionDiscontinuity(reason: Int) {
                        }
                        override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
                        }
                        override fun onSeekProcessed() {
                        }
                        override fun onTracksChanged(trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray) {
                        }
                        override fun onRepeatModeChanged(repeatMode: Int) {
                        }
                        override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {
                        }
                    })
                }
    }

    /**
     * Each call discards the old player and builds a new one. Reads go through OkHttp with the HLS
     * client and user agent and a 15-minute max-age, layered under a read-only cache.
     */
    private fun prepareExoPlayerFromURL(uri: Uri) {
        // The old player is released first so it stops using its decoders and its listener stops
        // firing.
        if (::exoPlayer.isInitialized) exoPlayer.release()
        initPlayer()
        // fetch audio source
        val dataSourceFactory = buildReadOnlyCacheDataSource(
                        OkHttpDataSourceFactory(
                            client.hlsClient,
                            ua.academia,
                            CacheControl.Builder()
                            .maxAge(15, TimeUnit.MINUTES)
                            .build()
                        ),
                        cache.acExoCache
                    )
        // If the download tracker has a request for this URI, the media source is built from it so
        // cached segments can be read; otherwise a plain HLS source streams the URI.
        downloadTracker.getDownloadRequest(uri)?.let { offlineItem ->
            exoPlayer.prepare(
                DownloadHelper.createMediaSource(offlineItem, dataSourceFactory)
            )
        } ?: run {
            val mediaSource = HlsMediaSource.Factory(dataSourceFactory)
                .createMediaSource(uri)
            exoPlayer.prepare(mediaSource)
        }
    }

    private fun prepareVideo(seekToMillis: Long, playBackRateType: PlayBackRateType) {
        // 再生速度変更
        val playbackParameters = PlaybackParameters(playBackRateType.rate, 1f)
        exoPlayer.playbackParameters = playbackParameters

        // シーク位置を設定して再生する
        seekToPlay(seekToMillis)
    }

    private fun seekToPlay(seekToMillis: Long) {
        // Seeking first makes playback begin at the target rather than briefly at the start.
        exoPlayer.seekTo(seekToMillis)
        exoPlayer.playWhenReady = true
    }
    // endregion

    // region Other private method
    private fun removeNotification() {
        // The safe cast turns a missing service into a no-op.
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        manager?.cancel(NOTIFICATION_ID)
    }

    private fun setupNotification() {
        // All three pending intents use request code 0, but their actions differ, so the system
        // keeps them apart.
        val switchPlaybackActionPendingIntent: PendingIntent
        val switchPlaybackActionIntent =
                Intent(ACTION_SWITCH_PLAYBACK).apply { `package` = packageName }
        switchPlaybackActionPendingIntent =
                PendingIntent.getBroadcast(this, 0, switchPlaybackActionIntent, 0)

        val stopActionPendingIntent: PendingIntent
        val stopActionIntent = Intent(ACTION_STOP).apply { `package` = packageName }
        stopActionPendingIntent = PendingIntent.getBroadcast(this, 0, stopActionIntent, 0)

        val moveActionPendingIntent: PendingIntent
        val moveIntent = Intent(ACTION_MOVE).apply { `package` = packageName }
        moveActionPendingIntent = PendingIntent.getBroadcast(this, 0, moveIntent, 0)

        // The label and icon follow playWhenReady at call time, so callers change the state before
        // calling.
        val playPauseTitleRes = if (exoPlayer.playWhenReady) R.string.pause else R.string.play
        val notificationCreated = createPushNotification()
        val notificationBuilder = NotificationCompat.Builder(this, Constants.NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_notification)
                .setContentTitle(notificationCreated.title)
                .addAction(
                        if (exoPlayer.playWhenReady) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play,
                        getString(playPauseTitleRes), switchPlaybackActionPendingIntent)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.end), stopActionPendingIntent)
                .setContentIntent(moveActionPendingIntent)
                .setStyle(MediaStyle())
                .setOngoing(true)
                .setShowWhen(false)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Public visibility shows the full notification on the lock screen.
            notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        }

        if (videoType != MovieType.OFFLINE)
            // Online, the thumbnail loads off the main thread, resized to 100 converted pixels per
            // side; on success the notification is posted again with the image, and errors keep
            // the plain one.
            imageFacade.load(
                    notificationCreated.thumbnail,
                    ImageFacade.AttributeData(
                            resize = Size(100.toPixel(device), 100.toPixel(device))
                    )
            )
                    .subscribeOnIo().observeOnMainThread()
                    .subscribeBy(
                            onSuccess = {
                                notificationBuilder.setLargeIcon(it)
                                startForeground(NOTIFICATION_ID, notificationBuilder.build())
                            },
                            onError = {}
                    )
                    .addTo(disposables)

        else
            notificationBuilder.setLargeIcon(downloadVideo.thumbnail)

        // Posted at once in both cases, so the service enters the foreground without waiting for
        // the image; the later post replaces it under the same id.
        startForeground(NOTIFICATION_ID, notificationBuilder.build())
    }


    /**
     * With a null write sink, data is read from the cache or from upstream but never written back,
     * and FLAG_IGNORE_CACHE_ON_ERROR bypasses the cache after a cache read error.
     */
    private fun buildReadOnlyCacheDataSource(upstreamFactory: DataSource.Factory,
                                             cache: Cache) =
            CacheDataSourceFactory(
                    cache, upstreamFactory, FileDataSource.Factory(),
                    /* cacheWriteDataSinkFactory= */ null, CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR, null)

    /**
     * Offline, it returns the downloaded URL and marks local play. Online, it registers decryption
     * data for currentVideo, then looks for a local copy; for example, next id 42 found with a URL
     * returns that URL and sets the flag, and otherwise the sound URL is returned and the flag
     * cleared.
     */
    private fun getMovieUri(isIgnoreLocalResource: Boolean = false): String? {
        return if (!isOnline) {
            isUsingLocalResource = true
            downloadVideo.movieUrl
        }

        // オンライン時
        else {

            // 再生しようとする動画の情報をマップに登録しておきます。
            videoDecryptionParamMap.put(currentVideo.urls,currentVideo.id)

            // ローカルリソースが存在した場合はオフライン対応の動画 URI を取得
            val uri = if(isIgnoreLocalResource) null else getSpecifiedLocalResourceUri(currentMovieId())

            // The flag is rewritten on every online call, so it always describes the URI just
            // returned.
            isUsingLocalResource = !uri.isNullOrEmpty()
            // ローカルリソースが存在しない場合は削除済みの可能性も加味して，
            // URI を再生情報から取得
            if (uri.isNullOrEmpty())
                currentVideo.urls.sound
            else
                uri
        }
    }

    private fun getSpecifiedLocalResourceUri(videoId: Long): String? {
        // Returns the first match by movieId, or null while the list is still empty.
        return downloadVideosList.firstOrNull { it.movieId == videoId }?.movieUrl

    }

    private fun getNextMovie(): Video {
        val currentSize = videoSeries.videos.size
        val currentIndex = videoSeries.videos.indexOf(currentVideo)
        // With 3 videos, index 1 gives index 2 and index 2 gives Video.empty(); a current video
        // not in the list gives -1 and so returns the first video, and an empty series returns
        // Video.empty().
        return if (currentIndex < currentSize - 1) videoSeries.videos[currentIndex + 1] else Video.empty()
    }

    private fun currentMovieId(): Long {
        // Prefers the downloaded item's id, then the current video's id; -1 when both are empty,
        // which matches no downloaded item.
        return if (!downloadVideo.isEmpty())
            downloadVideo.movieId
        else if (!currentVideo.isEmpty())
            currentVideo.id
        else
            -1
    }
    // endregion
}
