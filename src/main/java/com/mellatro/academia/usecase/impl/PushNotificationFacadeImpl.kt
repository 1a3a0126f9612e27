/*
 * Turns push payloads into grouped system notifications and wraps the server calls that read and
 * update notification topics. Both notify overloads end in show, either directly or after
 * imageFacade hands back a thumbnail bitmap on the main thread. show first makes sure a group
 * summary is active, then posts a child under GROUP_KEY with an id from atomicNotificationId and a
 * tap intent whose request code comes from atomicRequestCode. get and apply run their network
 * calls on the IO scheduler and deliver results on the main thread.
 */
package com.mellatro.academia.usecase.impl

import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.service.notification.StatusBarNotification

import androidx.annotation.VisibleForTesting
import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.RemoteMessage
import com.mellatro.academia.R
import com.mellatro.academia.extension.isEvent
import com.mellatro.academia.extension.observeOnMainThread
import com.mellatro.academia.extension.subscribeOnIo
import com.mellatro.academia.extension.toPixel
import com.mellatro.academia.io.http.comm.PushNotificationComm
import com.mellatro.academia.model.PushNotification
import com.mellatro.academia.model.PushNotificationCategoryUpdateRequest
import com.mellatro.academia.model.PushNotificationTopic
import com.mellatro.academia.params.Constants
import com.mellatro.academia.params.Size
import com.mellatro.academia.ui.main.BootstrapActivity
import com.mellatro.academia.usecase.ImageFacade
import com.mellatro.academia.usecase.PushNotificationFacade
import com.mellatro.academia.util.device.DeviceInfo

import io.reactivex.Completable
import io.reactivex.Single

import java.util.concurrent.atomic.AtomicInteger

import timber.log.Timber

class PushNotificationFacadeImpl(private val context: Context,
                                 private val imageFacade: ImageFacade,
                                 private val device: DeviceInfo,
                                 private val pushNotificationComm: PushNotificationComm) : PushNotificationFacade {

    companion object {
        /**
         * Shared by the summary and every child so the system bundles the children under the
         * summary.
         */
        private const val GROUP_KEY = "academia_push_group"
    }

    /**
     * incrementAndGet is used, so the first child gets id 2 and each later show takes the next
     * value; atomic because show may be reached from different threads.
     */
    private val atomicNotificationId: AtomicInteger = AtomicInteger(1)

    /**
     * Seeded from the clock cut down to an Int, so it may start negative. A distinct request code
     * keeps FLAG_UPDATE_CURRENT from overwriting the extras of an earlier notification's
     * still-pending intent.
     */
    private val atomicRequestCode: AtomicInteger = AtomicInteger(System.currentTimeMillis().toInt())

    /**
     * Resolved once, on first use by show or showSummaryIfNeeded; hide and the lookup helpers
     * fetch the service again with a safe cast.
     */
    private val manager: NotificationManager by lazy { context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager }

    /**
     * Each raw topic is converted with PushNotificationTopic.from after observeOnMainThread, so
     * the mapping runs on the main thread.
     */
    override fun get(): Single<List<PushNotificationTopic>> =
            pushNotificationComm.get()
                    .subscribeOnIo()
                    .observeOnMainThread()
                    .map {
                        it.map { PushNotificationTopic.from(it) }
                    }

    override fun apply(topics: List<PushNotificationTopic>): Completable =
            pushNotificationComm.apply(topics.map { PushNotificationCategoryUpdateRequest.to(it) })
                    .subscribeOnIo()
                    .observeOnMainThread()

    /**
     * Reads the data keys title, message, link and thumbnail; a missing or empty thumbnail skips
     * image loading entirely.
     */
    override fun notify(message: RemoteMessage) {
        val notification = parseMessage(message)
        if (notification != null) {
            if (notification.thumbnail.isNullOrEmpty()) {
                show(notification)
            } else {
                loadImageAndShow(notification)
            }
        }
    }

    /**
     * Same branching as the RemoteMessage overload, for an already built model.
     */
    override fun notify(push: PushNotification) {
        if (push.thumbnail.isNullOrEmpty()) {
            show(notification = push)
        } else {
            loadImageAndShow(notification = push)
        }
    }

    override fun hide(id: Int) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        manager?.cancel(id)
    }

    override fun hide() {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        manager?.cancelAll()
    }

    /**
     * Below API 23 this is always false, because activeNotifications is read only on M and later.
     * Any active notification whose id differs from the summary's sets the flag, e.g. active ids
     * {summary, 5} give true and {summary} alone gives false.
     */
    override fun hasChildNotification(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            val notifications = manager?.activeNotifications
            return if (notifications != null) {
                var hasChildNotification = false
                notifications.filterNot { it.id == Constants.SUMMARY_NOTIFICATION_ID }.forEach {
                    hasChildNotification = true
                }
                hasChildNotification
            } else {
                false
            }
        }

        return false
    }

    /**
     * Missing keys become null fields; a null message later makes show post nothing.
     */
    private fun parseMessage(message: RemoteMessage): PushNotification {
        return PushNotification(title = message.data["title"],
                                message = message.data["message"],
                                uri = message.data["link"],
                                thumbnail = message.data["thumbnail"])
    }

    /**
     * The load is always started on the main looper, posted there when called from a worker. The
     * catch only covers failures while starting the load and falls back to a text-only
     * notification; failures inside the posted block happen later, outside this try.
     */
    private fun loadImageAndShow(notification: PushNotification) {
        try {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                // mainThread
                imageFacade.load(notification.thumbnail, createAttribute(notification)) {
                    show(notification, it)
                }
            } else {
                // worker thread
                val handler = Handler(Looper.getMainLooper())
                handler.post {
                    imageFacade.load(notification.thumbnail, createAttribute(notification)) {
                        show(notification, it)
                    }
                }
            }
        } catch (e: Throwable) {
            Timber.e(e)
            show(notification)
        }
    }

    @VisibleForTesting
    internal fun show(notification: PushNotification, bitmap: Bitmap? = null) {
        val message = notification.message
        if (message != null) {
            val title = notification.title ?: context.getString(R.string.app_name)
            showSummaryIfNeeded()
            val builder = NotificationCompat.Builder(context, Constants.NOTIFICATION_CHANNEL_ID)
                .setDefaults(Notification.DEFAULT_ALL)
                .setSmallIcon(R.mipmap.ic_notification)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent(context, notification))
                .setGroup(GROUP_KEY)
                .setContentTitle(title)
                .setContentText(message)
            addStyle(builder, title, message, bitmap)
            manager.notify(atomicNotificationId.incrementAndGet(), builder.build())
        }
    }

    private fun showSummaryIfNeeded() {
        // Summary posting is limited to API 24 and later, and is skipped while a notification with
        // the summary id is still active, so repeated pushes reuse one summary.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !isNotificationShown(context, Constants.SUMMARY_NOTIFICATION_ID)) {
            val builder = NotificationCompat.Builder(context, Constants.NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_notification)
                .setGroupSummary(true)
                .setGroup(GROUP_KEY)
            manager.notify(Constants.SUMMARY_NOTIFICATION_ID, builder.build())
        }
    }

    /**
     * Without a bitmap the full message is shown as big text. A bitmap larger than the
     * isBigPicture threshold becomes an expanded picture with the message as summary text; a
     * smaller one is only set as the large icon.
     */
    private fun addStyle(builder: NotificationCompat.Builder, title: String, message: String, bitmap: Bitmap?) {
        if (bitmap == null) {
            builder.setStyle(NotificationCompat.BigTextStyle()
                                                   .bigText(message)
                                                   .setBigContentTitle(title))
        } else {
            if (isBigPicture(bitmap)) {
                builder.setStyle(NotificationCompat.BigPictureStyle()
                                                   .bigPicture(bitmap)
                                                   .setSummaryText(message)
                                                   .setBigContentTitle(title))
            } else {
                builder.setLargeIcon(bitmap)
            }
        }
    }

    @VisibleForTesting
    internal fun createAttribute(notification: PushNotification): ImageFacade.AttributeData =

        if (notification.uri != null && Uri.parse(notification.uri).isEvent) {
            ImageFacade.AttributeData(resize = Size(450.toPixel(device), 236.toPixel(device)))
        } else {
            ImageFacade.AttributeData()
        }

    private fun pendingIntent(context: Context, pushNotification: PushNotification): PendingIntent {
        // NEW_TASK lets the activity start from this non-activity context; CLEAR_TASK with
        // CLEAR_TOP replaces any existing task with BootstrapActivity, which receives the whole
        // model under NOTIFICATION_MODEL_KEY.
        val intent = Intent(context, BootstrapActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
        intent.putExtra(Constants.NOTIFICATION_MODEL_KEY, pushNotification)
        // Each pending intent gets its own request code, taken from a counter.
        return PendingIntent.getActivity(context,
                                         atomicRequestCode.incrementAndGet(),
                                         intent,
                                         PendingIntent.FLAG_UPDATE_CURRENT)
    }

    @TargetApi(Build.VERSION_CODES.M)
    private fun isNotificationShown(context: Context, notificationId: Int): Boolean {
        // Scans every active notification and returns true when any has the given id; on older
        // APIs it returns false, so the caller treats the summary as absent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            val notifications = manager?.activeNotifications
            return if (notifications != null) {
                var targetNotification: StatusBarNotification? = null
                notifications.forEach {
                    if (it.id == notificationId) {
                        targetNotification = it
                    }
                }
                targetNotification != null
            } else {
                false
            }
        }

        return false
    }

    /**
     * Both sides must exceed 64.toPixel(device); for example a 200 by 50 pixel image fails on
     * height and is used as a large icon instead.
     */
    private fun isBigPicture(bitmap: Bitmap): Boolean {
        val width = bitmap.width
        val height = bitmap.height
        return width > 64.toPixel(device)
               && height > 64.toPixel(device)
    }
}
