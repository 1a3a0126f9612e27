/*
 * Runs ExoPlayer video downloads as a foreground service and posts notifications for their
 * progress, completion and failure. Each start intent carries a DownloadVideoParam, which
 * onStartCommand records in paramMap under its uri. It then sets the shared DownloadManager's
 * network requirements from that param before the base class handles the command. The base class
 * asks getForegroundNotification for the ongoing notification and calls onDownloadChanged on state
 * changes, and both look up the param by the download's request uri to add a title, a tap action
 * and a thumbnail. Thumbnails load asynchronously into thumbMap and are recycled in onDestroy.
 */
package com.mellatro.academia.ui.download

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import androidx.core.app.NotificationCompat
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.offline.DownloadService
import com.google.android.exoplayer2.scheduler.PlatformScheduler
import com.google.android.exoplayer2.scheduler.Requirements
import com.google.android.exoplayer2.ui.DownloadNotificationHelper
import com.google.android.exoplayer2.util.NotificationUtil
import com.google.android.exoplayer2.util.Util
import com.mellatro.academia.R
import com.mellatro.academia.extension.observeOnMainThread
import com.mellatro.academia.extension.subscribeOnIo
import com.mellatro.academia.extension.toPixel
import com.mellatro.academia.model.DownloadVideoParam
import com.mellatro.academia.model.PushNotification
import com.mellatro.academia.params.Constants
import com.mellatro.academia.params.NetworkSettingType
import com.mellatro.academia.params.Size
import com.mellatro.academia.ui.main.BootstrapActivity
import com.mellatro.academia.usecase.ImageFacade
import com.mellatro.academia.util.device.DeviceInfo
import com.mellatro.academia.util.exo.AcExoDownloadManager
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import jp.wasabeef.picasso.transformations.CropCircleTransformation
import org.kodein.di.KodeinAware
import org.kodein.di.android.kodein
import org.kodein.di.generic.instance

/**
 * 動画のダウンロードを行い、進捗・完了・失敗を通知するサービス
 */
class AcDownloadService :
    DownloadService(
        FOREGROUND_NOTIFICATION_ID,
        DEFAULT_FOREGROUND_NOTIFICATION_UPDATE_INTERVAL,
        CHANNEL_ID,
        R.string.exo_download_notification_channel_name,
        NULL_STRING_ID
    ),
    KodeinAware {

    companion object {
        private const val JOB_ID = 1
        private const val FOREGROUND_NOTIFICATION_ID = 1
        private const val CHANNEL_ID = "download_channel"
        private const val NULL_STRING_ID = 0
    }

    override val kodein by kodein()

    private val imageFacade: ImageFacade by instance()
    private val disposables = CompositeDisposable()
    private val device by instance<DeviceInfo>()
    private val acDownloadManager: AcExoDownloadManager by instance()

    private var notificationHelper: DownloadNotificationHelper? = null
    private var paramMap: Map<String, DownloadVideoParam> = mapOf()
    private var thumbMap: Map<String, Bitmap> = mapOf()
    /**
     * Starts at 2 and grows with each completion or failure. Those notifications therefore never
     * replace the foreground one with id 1, and each stays as a separate entry.
     */
    private var nextNotificationId = FOREGROUND_NOTIFICATION_ID + 1

    /**
     * Holds only the param of the latest start command. The requirements getter reads it, so
     * onStartCommand must assign it before setting the requirements.
     */
    private lateinit var param: DownloadVideoParam

    override fun onCreate() {
        super.onCreate()
        // ダウンロード完了時の通知表示を担うインスタンス
        notificationHelper = DownloadNotificationHelper(this, CHANNEL_ID)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The bitmaps are recycled and pending thumbnail loads are disposed, so nothing outlives
        // the service.
        for (key in thumbMap.keys) {
            thumbMap[key]?.recycle()
        }
        disposables.clear()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // ダウンロード対象の情報を準備
        param = intent?.getParcelableExtra(
            Constants.DOWNLOAD_SERVICE_EXTRA_NETWORK
        )
            ?: DownloadVideoParam.empty()

        // 回線設定に応じてダウンロードの実行条件を更新
        acDownloadManager.downloadManager.requirements = requirements

        // Keys are param.uri, but lookups elsewhere use the download's request uri as a string, so
        // the two must match for a title or thumbnail to be found. An empty param from an intent
        // without the extra is stored too.
        paramMap += param.uri to param
        return super.onStartCommand(intent, flags, startId)
    }

    // `DownloadManager`を提供するのみ
    override fun getDownloadManager(): DownloadManager {
        return acDownloadManager.downloadManager
    }

    /**
     * PlatformScheduler is built on JobScheduler, which needs API 21, so older devices get no
     * scheduler.
     */
    override fun getScheduler() = if (Util.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) PlatformScheduler(
        this,
        JOB_ID
    ) else null

    override fun getForegroundNotification(
        downloads: MutableList<Download>
    ): Notification {
        // 常に引数のダウンロードをもとに通知をbuildしている
        return buildProgressNotification(downloads)
    }

    override fun onDownloadChanged(download: Download) {
        // Only the completed and failed states produce a notification; any other state returns
        // without posting.
        val notification = when {
            download.state == Download.STATE_COMPLETED -> newNotificationBuilder(
                this,
                R.mipmap.ic_notification,
                CHANNEL_ID,
                paramMap[download.request.uri.toString()] ?: DownloadVideoParam.empty(),
                R.string.download_completed
            )
                .build()
            download.state == Download.STATE_FAILED -> newNotificationBuilder(
                this,
                R.mipmap.ic_notification,
                CHANNEL_ID,
                paramMap[download.request.uri.toString()] ?: DownloadVideoParam.empty(),
                R.string.download_failed
            )
                .build()
            else -> return
        }
        NotificationUtil.setNotification(this, nextNotificationId++, notification)
    }

    /**
     * ダウンロード設定を取得する
     * @return Requirements インスタンス (回線設定がDEFAULTの場合は従量制でないネットワークを必須とする)
     */
    private val requirements: Requirements
        get() = if (NetworkSettingType.of(param.settingType) == NetworkSettingType.DEFAULT) {
            // The DEFAULT setting allows downloading only on an unmetered network, and any other
            // setting accepts any connected network.
            Requirements(Requirements.NETWORK_UNMETERED)
        } else {
            Requirements(Requirements.NETWORK)
        }

    /**
     * ダウンロードタスクの進捗度付きのNotificationを構築する
     */
    private fun buildProgressNotification(downloads: List<Download>): Notification {
        var title: Int = NULL_STRING_ID
        var progress = 0f
        var downloadTaskCount = 0
        var allDownloadPercentagesUnknown = true
        var haveDownloadedBytes = false
        var hasDownloadingAction = false
        var hasRemoveAction = false
        // Ends up as the uri of the last downloading task with a known percentage, or empty if
        // there is none. It selects the param whose title and thumbnail the progress notification
        // shows.
        var paramKey = ""

        for (index in downloads.indices) {
            val download = downloads[index]
            if (download.state == Download.STATE_REMOVING) {
                hasRemoveAction = true
            } else if (download.state == Download.STATE_DOWNLOADING ||
                download.state == Download.STATE_RESTARTING
            ) {
                hasDownloadingAction = true
                // 進捗度が確定する条件
                val downloadProgress: Float = download.percentDownloaded
                if (downloadProgress != C.PERCENTAGE_UNSET.toFloat()) {
                    // The percentages are summed here but averaged over all downloading tasks
                    // below, so a task with an unknown percentage lowers the average. For example,
                    // 40 percent plus one unknown task gives 40 / 2 = 20.
                    progress += downloadProgress
                    allDownloadPercentagesUnknown = false
                    paramKey = download.request.uri.toString()
                }
                haveDownloadedBytes = haveDownloadedBytes or (download.bytesDownloaded > 0)
                downloadTaskCount++
            }
        }

        val shouldShowProgress = hasDownloadingAction // ダウンロード中のタスク
        title = when {
            shouldShowProgress -> R.string.download_in_progress
            hasRemoveAction -> R.string.exo_download_removing
            else -> title
        }
        val builder = newNotificationBuilder(
            this,
            R.mipmap.ic_notification,
            CHANNEL_ID,
            paramMap[paramKey] ?: DownloadVideoParam.empty(),
            title
        )
        if (shouldShowProgress) {
            val percentage = if (allDownloadPercentagesUnknown) 0.0f else progress / downloadTaskCount
            // The bar is indeterminate only when no percentage is known yet but some bytes have
            // arrived. With nothing known and no bytes, it shows a determinate 0.
            builder.setProgress(
                100,
                percentage.toInt(),
                allDownloadPercentagesUnknown && haveDownloadedBytes
            )
        } else {
            // With only removals or no active task, the bar is indeterminate.
            builder.setProgress(100, 0, true)
        }
        builder.setOngoing(true).setShowWhen(false)

        // The thumbnail is fetched the first time it is needed and reaches thumbMap only after the
        // load finishes on the main thread. The notification built now lacks it, and later
        // rebuilds pick it up. Load errors are ignored.
        if (thumbMap[paramKey] == null) {
            val attrData = ImageFacade.AttributeData(
                resize = Size(
                    width = 160.toPixel(device),
                    height = 90.toPixel(device)
                ),
                transformation = CropCircleTransformation()
            )
            imageFacade.load(paramMap[paramKey]?.imageUrl, attrData)
                .subscribeOnIo()
                .observeOnMainThread()
                .subscribeBy(
                    onError = {},
                    onSuccess = { thumbMap += paramKey to it }
                )
                .addTo(disposables)
        }

        return builder.build()
    }

    private fun newNotificationBuilder(
        context: Context,
        smallIcon: Int,
        channelId: String,
        param: DownloadVideoParam,
        titleStringId: Int
    ): NotificationCompat.Builder {
        val builder = NotificationCompat.Builder(context, channelId).setSmallIcon(smallIcon)
        // Without a param title, the notification gets only the resource title, which is skipped
        // when it is 0, and has no tap action or picture.
        if ( param.title.isNullOrEmpty() ) {
            if (titleStringId != NULL_STRING_ID) {
                builder.setContentTitle(context.resources.getString(titleStringId))
            }
        } else {
            // With a title, tapping opens BootstrapActivity with a PushNotification for the series
            // and dismisses the notification. The big picture is whatever thumbMap holds for
            // param.uri, which may be nothing yet.
            builder
                // Notificationをタップするとなくなるように
                .setAutoCancel(true)
                // moocスキーマをもつPendingIntentを設定
                .setContentIntent(
                    pendingIntent(
                        context,
                        createPushNotification(param.seriesId))
                )
                .setStyle(
                    NotificationCompat.BigPictureStyle()
                        .setSummaryText(param.title)
                        .setBigContentTitle(this.resources.getString(titleStringId))
                        .bigPicture(thumbMap[param.uri])
                )
        }
        return builder
    }

    /* 代用Intentの構築 */
    private fun pendingIntent(context: Context, pushNotification: PushNotification): PendingIntent {
        return Intent(context, BootstrapActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            putExtra(
                Constants.NOTIFICATION_MODEL_KEY,
                pushNotification
            )
        }.let { intent ->
            val id = pushNotification.uri.hashCode()
            // The request code is the hash of the uri, so each series gets its own PendingIntent.
            // FLAG_UPDATE_CURRENT replaces the extras of an existing one with the same code.
            PendingIntent.getActivity(
                context,
                id,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
        }
    }

    private fun createPushNotification(seriesId: Long): PushNotification {
        // Only uri is filled, formatted from the mooc_schema string with the series id; title and
        // message stay empty.
        return PushNotification(
            title = "",
            message = "",
            uri = this.getString(R.string.mooc_schema, seriesId)
        )
    }
}
