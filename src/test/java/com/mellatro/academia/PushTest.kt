/*
 * Tests push handling through AcFirebaseMessagingService built by Robolectric, with the ad id
 * client shadowed to return a fixed id. Token tests check three cases: a new token is sent to the
 * server with that ad id when signed in, flagged in the user KVS when signed out, and ignored when
 * empty. Message tests read posted notifications from the shadow NotificationManager, check each
 * shown push against its group summary, and follow a tap's intent through BootstrapActivity to the
 * linked screen. The last test goes from SettingsActivity to PushSettingActivity and checks the
 * topic switches sent when that screen pauses.
 */
package com.mellatro.academia

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import java.time.Duration
import android.view.View
import android.view.View.MeasureSpec
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.firebase.messaging.RemoteMessage
import com.mellatro.academia.application.service.AcFirebaseMessagingService
import com.mellatro.academia.io.persistence.kvs.client.KVSClient
import com.mellatro.academia.model.PushNotification
import com.mellatro.academia.ui.main.BootstrapActivity
import com.mellatro.academia.ui.settings.SettingsActivity
import com.mellatro.academia.ui.settings.data.SettingsRow.RowType
import com.mellatro.academia.ui.settings.pushSetting.PushSettingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import stubserver.a
import stubserver.n
import stubserver.s
import org.kodein.di.generic.instance
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** FCM tokens, push messages shown as notifications and opened through Bootstrap, and the push settings screen. */
@Config(shadows = [PushTest.ShadowAdIdClient::class], instrumentedPackages = ["com.google.android.gms.ads.identifier"])
class PushTest : AppTestBase() {

    /** Google Play services' ad id for the test device (Robolectric has no Play services to bind to). */
    @Implements(AdvertisingIdClient::class)
    class ShadowAdIdClient {
        companion object {
            @JvmStatic
            @Implementation
            fun getAdvertisingIdInfo(context: Context) = AdvertisingIdClient.Info("ad-id-1", false)
        }
    }

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The app's KVSClient from its Kodein container, used to set and read the FCM flags.
     */
    private val kvs: KVSClient by appKodein.instance()
    /**
     * Every notification posted so far, group summaries included, read afresh on each access.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    /**
     * A new service instance each call, with create() already run.
     */
    private fun service() = Robolectric.buildService(AcFirebaseMessagingService::class.java).create().get()
    /**
     * An FCM message that carries only the given data map.
     */
    private fun message(vararg data: Pair<String, String>) = RemoteMessage.Builder("app@fcm").setData(data.toMap()).build()

    @Test
    fun newTokenIsRegisteredWithTheServerWhenSignedIn() {
        val self = signUp()
        // The flag is set first, so its clearing shows the token upload finished.
        kvs.userDomestic.needToRefreshFCMToken = true

        service().onNewToken("fcm-token-1")

        waitFor { !kvs.userDomestic.needToRefreshFCMToken }
        // One device record of type ANDROID, holding the token and the ad id from
        // ShadowAdIdClient.
        assertEquals(listOf(mapOf("type" to "ANDROID", "token" to "fcm-token-1", "adId" to "ad-id-1")), server.store.user(self.uid)!!.devices)
    }

    @Test
    fun newTokenIsFlaggedForLaterWhenSignedOutAndAnEmptyOneIsDropped() {
        kvs.userDomestic.needToRefreshFCMToken = false
        // Log size before the calls; an equal size afterwards shows no request reached the server.
        val mark = server.log.size

        // An empty token must leave the flag as it was.
        service().onNewToken("")
        assertFalse(kvs.userDomestic.needToRefreshFCMToken)
        service().onNewToken("fcm-token-2")

        assertTrue(kvs.userDomestic.needToRefreshFCMToken)
        assertEquals(mark, server.log.size)
    }

    @Test
    fun pushIsShownGroupedAndItsTapOpensTheLinkedScreenThroughBootstrap() {
        signUp()
        kvs.userDomestic.needDataClear = false // as the first launch leaves it
        val event = server.store.events.first().n("id")

        service().onMessageReceived(message("title" to "New event", "message" to "Join us", "link" to "np-academia://events/$event"))

        // Exactly one notification carries FLAG_GROUP_SUMMARY, and the push is the single other
        // one; both must share the group key.
        val summary = notifications.single { it.flags and Notification.FLAG_GROUP_SUMMARY != 0 }
        val push = notifications.single { it != summary }
        assertEquals("academia_push_group", summary.group)
        assertEquals("academia_push_group", push.group)
        assertEquals("New event", push.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Join us", push.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        // The intent saved in the push's PendingIntent must target BootstrapActivity.
        val tap = shadowOf(push.contentIntent).savedIntent
        assertEquals(BootstrapActivity::class.java.name, tap.component!!.className)
        var screen: Activity = Robolectric.buildActivity(BootstrapActivity::class.java, tap).setup().get()
        // Two hops, each building the next activity from the intent the current one started. The
        // second hop must land on EventActivity.
        repeat(2) {
            waitFor { shadowOf(screen).peekNextStartedActivity() != null }
            val next = shadowOf(screen).nextStartedActivity
            screen = Robolectric.buildActivity(Class.forName(next.component!!.className).asSubclass(Activity::class.java), next).setup().get()
        }
        assertEquals("com.mellatro.academia.ui.event.EventActivity", screen.javaClass.name)
    }

    @Test
    fun pushWithoutMessageIsDroppedAndOneWithoutTitleUsesTheAppName() {
        val push = service()
        // A data map without "message" posts nothing, not even a summary.
        push.onMessageReceived(message("title" to "No body"))
        assertTrue(notifications.isEmpty())

        push.onMessageReceived(message("message" to "Body only"))
        push.onMessageReceived(message("message" to "Second"))

        val children = notifications.filter { it.flags and Notification.FLAG_GROUP_SUMMARY == 0 }
        assertEquals(listOf("Body only", "Second"), children.map { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() })
        // With no "title", the app name is used as the notification title.
        assertEquals(app.getString(R.string.app_name), children[0].extras.getString(Notification.EXTRA_TITLE))
        // Two pushes share a single group summary.
        assertEquals(1, notifications.count { it.flags and Notification.FLAG_GROUP_SUMMARY != 0 })
    }

    @Test
    fun pushWithThumbnailShowsThePicture() {
        // The thumbnail URL requests a 400 by 200 banner from the server.
        service().onMessageReceived(message("title" to "T", "message" to "Pic", "thumbnail" to "${server.acBaseUrl}/images/banners/0.png?width=400&height=200"))

        System.gc() // the push waits on its picture while nothing else holds the image request
        // Picasso hands results to the main thread in batches 200 ms apart
        waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); notifications.any { it.flags and Notification.FLAG_GROUP_SUMMARY == 0 } }
        val push = notifications.single { it.flags and Notification.FLAG_GROUP_SUMMARY == 0 }
        // The picture's width matches the width=400 asked for in the URL.
        assertEquals(400, (push.extras.get(Notification.EXTRA_PICTURE) as android.graphics.Bitmap).width)
    }

    @Test
    fun pushSettingsShowTheServersTopicsAndSaveTheToggleOnLeaving() {
        val self = signUp()
        // The topics in the server's data, one settings row expected for each.
        val topics = server.store.data.a("topics")
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, Intent(app, SettingsActivity::class.java).putExtra("user", self)).setup().get()
        val rows = settings.findViewById<RecyclerView>(R.id.list)
        waitFor { rows.adapter.let { it != null && it.itemCount > 0 } }
        // Finds the adapter position whose view type is the PUSH row and taps it.
        rows.row((0 until rows.adapter!!.itemCount).first { rows.adapter!!.getItemViewType(it) == RowType.PUSH.ordinal }).performClick()
        val intent = shadowOf(settings).nextStartedActivity
        assertEquals(PushSettingActivity::class.java.name, intent.component!!.className)
        val controller = Robolectric.buildActivity(PushSettingActivity::class.java, intent).setup()
        val list = controller.get().findViewById<RecyclerView>(R.id.list)
        waitFor { list.adapter!!.itemCount == topics.size }
        val switch = list.row(0).findViewById<SwitchCompat>(R.id.pushSwitch)
        assertEquals(topics[0].s("displayName"), list.row(0).findViewById<TextView>(R.id.description).text.toString())
        // The first topic starts on and the fourth starts off.
        assertTrue(switch.isChecked)
        assertFalse(list.row(3).findViewById<SwitchCompat>(R.id.pushSwitch).isChecked)

        switch.performClick()
        // Pausing the activity is what sends the toggles; nothing is saved on the click itself.
        controller.pause()

        waitFor { server.store.user(self.uid)!!.topics.isNotEmpty() }
        // Only topic 1 flipped, to false; the others keep their starting states, with topic 4
        // still off.
        assertEquals(mapOf(1L to false, 2L to true, 3L to true, 4L to false), server.store.user(self.uid)!!.topics)
    }

    /**
     * Measures and lays out the list at exactly 1080 by 20000 px, so the row at position has a
     * holder. findViewHolderForAdapterPosition returns null for a row not laid out, which !! turns
     * into a failure.
     */
    private fun RecyclerView.row(position: Int): View {
        measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(20000, MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 20000)
        return findViewHolderForAdapterPosition(position)!!.itemView
    }
}
