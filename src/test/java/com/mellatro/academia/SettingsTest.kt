/*
 * Tests the settings screen and the screens its rows lead to, for a user signed up through signUp
 * from the base class. Most tests open the settings screen with the signed-in user, find a row by
 * its RowType and tap it. They then follow the started intent and build the next activity with
 * open, which takes the activity class from the intent's component. Results come back through the
 * shadow's receiveResult. Each test checks the server's store and request log, the KVS values, or
 * the views of the rebound rows.
 */
package com.mellatro.academia

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.View.MeasureSpec
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.facebook.AccessToken
import com.mellatro.academia.io.http.client.AcademiaCookieHandler
import com.mellatro.academia.io.persistence.kvs.client.KVSClient
import com.mellatro.academia.model.DownloadVideo
import com.mellatro.academia.model.User
import com.mellatro.academia.params.NetworkSettingType
import com.mellatro.academia.params.VideoAutoPlaySettingType
import com.mellatro.academia.params.VideoQualityType
import com.mellatro.academia.params.VideoScope
import com.mellatro.academia.ui.guidance.AcademiaGuidanceActivity
import com.mellatro.academia.ui.main.BootstrapActivity
import com.mellatro.academia.ui.profile.ProfileActivity
import com.mellatro.academia.ui.settings.DebugMenuActivity
import com.mellatro.academia.ui.settings.SettingsActivity
import com.mellatro.academia.ui.settings.account.SocialAccountSettingActivity
import com.mellatro.academia.ui.settings.data.SettingsRow.RowType
import com.mellatro.academia.ui.settings.helpTerm.HelpTermActivity
import com.mellatro.academia.ui.settings.tags.TagSettingsActivity
import com.mellatro.academia.ui.settings.videoSetting.VideoSettingActivity
import com.mellatro.academia.ui.settings.videoSetting.VideoSettingDetailActivity
import com.mellatro.academia.ui.web.SimpleWebView
import com.mellatro.academia.ui.welcome.WelcomeActivity
import com.mellatro.academia.usecase.DownloadMovieFacade
import com.mellatro.academia.util.user.AcademiaUserManager
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import stubserver.a
import stubserver.n
import stubserver.s
import org.kodein.di.generic.instance
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The settings screen opened from Top's avatar, and the screens its rows open, as a signed-in user. */
class SettingsTest : AppTestBase() {

    /**
     * Read on every access, so it always returns the current application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val manager: AcademiaUserManager by appKodein.instance()
    private val kvs: KVSClient by appKodein.instance()
    /**
     * Set by settings() to the user the screen was opened with, and read by later assertions in
     * the same test.
     */
    private lateinit var self: User

    // region helpers
    private fun <T : Activity> open(intent: Intent): T {
        // The class named in the intent's component is built, so the intent must name its
        // component explicitly. A mismatch between the named class and T shows up only when the
        // result is used.
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<T>
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    private fun settings(): Activity {
        // Captured before opening, so assertions compare against exactly the user passed in the
        // intent.
        self = manager.self
        val screen = open<SettingsActivity>(Intent(app, SettingsActivity::class.java).putExtra("user", self))
        // The rows load asynchronously, so callers get the screen only after at least one row is
        // bound.
        waitFor { list(screen).adapter.let { it != null && it.itemCount > 0 } }
        return screen
    }

    private fun list(screen: Activity) = screen.findViewById<RecyclerView>(R.id.list)

    private fun RecyclerView.row(position: Int): View {
        // The RecyclerView has no real size under Robolectric, so it is measured and laid out at
        // 1080 by 20000 pixels to bind every row at once. Without this, the view holder lookup
        // returns null for rows that are not laid out.
        measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(20000, MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 20000)
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun row(screen: Activity, type: RowType): View {
        val adapter = list(screen).adapter!!
        // Rows are found by their view type, which equals the ordinal of their RowType. first
        // throws if the list has no such row.
        return list(screen).row((0 until adapter.itemCount).first { adapter.getItemViewType(it) == type.ordinal })
    }

    /**
     * Taps the row and returns the intent it starts, removed from the queue so the next tap sees
     * only its own.
     */
    private fun tap(screen: Activity, type: RowType): Intent {
        row(screen, type).performClick()
        waitFor { shadowOf(screen).peekNextStartedActivity() != null }
        return shadowOf(screen).nextStartedActivity
    }

    /** A members-only episode kept by a user who is no member. */
    private fun storeDownload() {
        val downloads: DownloadMovieFacade by appKodein.instance()
        // test() subscribes with a TestObserver, and the test waits for it to complete before the
        // screen is opened.
        await(downloads.insert(DownloadVideo.empty().copy(id = 1, seriesId = 1, movieId = 1001, scope = VideoScope.MEMBER)).test()).assertComplete()
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()
    // endregion

    @Test
    fun rowsFollowTheServersSettingsAndTagsAndTheAutoPlaySwitchIsSaved() {
        signUp()
        // Setting this on the server before opening shows that the switch follows the server's
        // value rather than a default.
        server.store.user(manager.self.uid)!!.autoPlay = false
        val screen = settings()

        assertEquals(self.displayName, text(row(screen, RowType.PROFILE), R.id.userName))
        // A user with no tags gets the not-selected marker on the tags row.
        assertEquals(View.VISIBLE, row(screen, RowType.MOVIE_TAGS).findViewById<View>(R.id.notSelected).visibility)
        // No stored downloads, so no alert icon.
        assertEquals(View.GONE, row(screen, RowType.DOWNLOAD_LIST).findViewById<View>(R.id.alertIcon).visibility)
        val switch = row(screen, RowType.AUTO_PLAY).findViewById<SwitchCompat>(R.id.autoPlaySwitch)
        assertFalse(switch.isChecked)

        switch.performClick()

        // The tap is saved to the server's user.
        waitFor { server.store.user(self.uid)!!.autoPlay }
        // The number of settings posts so far, compared again after the rebind.
        val posts = server.log.count { it.startsWith("POST /v1/authenticated-user/settings/video-series") }
        list(screen).adapter!!.notifyDataSetChanged() // as a scroll away and back rebinds the row
        assertTrue(row(screen, RowType.AUTO_PLAY).findViewById<SwitchCompat>(R.id.autoPlaySwitch).isChecked)
        // Gives any post caused by the rebind time to reach the log before counting.
        Thread.sleep(300); waitFor { true }
        // Rebinding with the switch already checked sends no further post.
        assertEquals(posts, server.log.count { it.startsWith("POST /v1/authenticated-user/settings/video-series") })
        assertTrue(server.store.user(self.uid)!!.autoPlay)
    }

    @Test
    fun profileRowOpensTheProfileAndItsResultRefreshesTheHeader() {
        signUp()
        val screen = settings()

        val profile = tap(screen, RowType.PROFILE)
        assertEquals(ProfileActivity::class.java.name, profile.component!!.className)
        // The new name is put into the user manager before the result arrives, so the header can
        // only get it by reading the manager again on the result.
        manager.self = self.copy(displayName = "Renamed Member")
        shadowOf(screen).receiveResult(profile, Activity.RESULT_OK, null)

        waitFor { text(row(screen, RowType.PROFILE), R.id.userName) == "Renamed Member" }
    }

    @Test
    fun downloadRowAlertsWhenAStoredEpisodeIsNoLongerWatchable() {
        signUp()
        storeDownload()

        val screen = settings()

        // The stored episode is members-only and the user is not a member, so the download row
        // turns on its alert.
        waitFor { row(screen, RowType.DOWNLOAD_LIST).findViewById<View>(R.id.alertIcon).visibility == View.VISIBLE }
    }

    @Test
    fun socialAccountsShowTheServersStatusAndConnectAndDisconnect() {
        signUp()
        val screen = open<SocialAccountSettingActivity>(tap(settings(), RowType.ACCOUNT_MENU))
        val rows = list(screen)
        // Rows 1 and 2 are Facebook and Twitter. Their current label shows the server's link
        // state.
        waitFor { rows.adapter!!.itemCount == 3 }
        val unconnected = app.getString(R.string.account_setting_unconnected)
        assertEquals(unconnected, text(rows.row(1), R.id.current))

        // Facebook: its screen hands back a token, as at login
        rows.row(1).performClick()
        val facebook = shadowOf(screen).nextStartedActivity
        // The expiry date is as late as a Date can be, so the token is never treated as expired.
        val token = AccessToken("fb-token-${self.uid}", "app", "fb-user", null, null, null, null, Date(Long.MAX_VALUE), null, null)
        shadowOf(screen).receiveResult(facebook, Activity.RESULT_OK, Intent().putExtra("key_fb_token", token))
        // Connecting sends the token to the server, which stores it on the user.
        waitFor { server.store.user(self.uid)!!.fb == token.token }
        waitFor { text(rows.row(1), R.id.current) == app.getString(R.string.account_setting_connected) }

        // Twitter: token and secret handed back
        rows.row(2).performClick()
        val twitter = shadowOf(screen).nextStartedActivity
        shadowOf(screen).receiveResult(twitter, Activity.RESULT_OK, Intent().putExtra("key_twitter_token", "tw-${self.uid}").putExtra("key_twitter_secret", "s"))
        waitFor { server.store.user(self.uid)!!.tw == "tw-${self.uid}" }

        // disconnecting asks first
        rows.row(2).performClick()
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { server.store.user(self.uid)!!.tw == null }
        waitFor { text(rows.row(2), R.id.current) == unconnected }
    }

    @Test
    fun twitterLinkedToAnotherAccountStaysUnconnected() {
        val uid = signUp().uid
        // A different user in the store already holds this token, so the server refuses the
        // connection. This needs at least one other user in the store.
        server.store.users.values.first { it.id != uid }.tw = "tw-taken-$uid"
        // Opened directly, without going through settings.
        val screen = open<SocialAccountSettingActivity>(Intent(app, SocialAccountSettingActivity::class.java))
        val rows = list(screen)
        waitFor { rows.adapter!!.itemCount == 3 }

        rows.row(2).performClick()
        val twitter = shadowOf(screen).nextStartedActivity
        shadowOf(screen).receiveResult(twitter, Activity.RESULT_OK, Intent().putExtra("key_twitter_token", "tw-taken-$uid").putExtra("key_twitter_secret", "s"))

        // Waits both for the refused request to be logged and for the progress to hide, so the row
        // is checked only after the failure has been handled.
        waitFor { server.log.last() == "POST /social/connect/twitter 409" && screen.findViewById<View>(R.id.progress).visibility == View.GONE }
        assertEquals(app.getString(R.string.account_setting_unconnected), text(rows.row(2), R.id.current))
        // The refusal left the user with no Twitter link.
        assertNull(server.store.user(uid)!!.tw)
    }

    @Test
    fun facebookOfARealNameVerifiedUserCannotBeDisconnected() {
        signUp()
        server.store.user(manager.self.uid)!!.fb = "fb-kept-${manager.self.uid}"
        // The local user is marked name-verified while the server keeps the Facebook link.
        manager.self = manager.self.copy(nameVerified = true)
        val screen = open<SocialAccountSettingActivity>(Intent(app, SocialAccountSettingActivity::class.java))
        val rows = list(screen)
        waitFor { rows.adapter!!.itemCount == 3 }
        // The log size before the tap, used to prove the tap sends nothing.
        val mark = server.log.size

        rows.row(1).performClick()

        assertEquals(app.getString(R.string.real_name_confirm_description), dialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        // The dialog only explains. With no positive button there is no way to confirm a
        // disconnect.
        assertEquals(View.GONE, dialog().getButton(DialogInterface.BUTTON_POSITIVE).visibility)
        assertEquals(mark, server.log.size)
    }

    @Test
    fun tagSettingsPreselectTheUsersTagsAndSaveTheChange() {
        signUp()
        // The ids of all server tags, in the store's order.
        val tags = server.store.tags.map { it.n("id")!! }
        // With one tag chosen, the settings row drops its not-selected marker.
        server.store.user(manager.self.uid)!!.tags += tags[0]
        val settings = settings()
        assertEquals(View.GONE, row(settings, RowType.MOVIE_TAGS).findViewById<View>(R.id.notSelected).visibility)
        val intent = tap(settings, RowType.MOVIE_TAGS)
        assertEquals(TagSettingsActivity::class.java.name, intent.component!!.className)
        val screen = open<TagSettingsActivity>(intent)
        val chips = screen.findViewById<RecyclerView>(R.id.tagContainer)
        waitFor { chips.adapter!!.itemCount == tags.size }

        // Selecting a chip saves at once: the user's tags become the first two.
        chips.row(1).performClick()
        waitFor { server.store.user(self.uid)!!.tags == tags.take(2) }
        chips.row(0).performClick()
        // Deselecting the first chip and pressing the right button saves just the second tag.
        screen.findViewById<View>(R.id.rightButton).performClick()
        waitFor { server.store.user(self.uid)!!.tags == listOf(tags[1]) }
    }

    @Test
    fun videoSettingsAreStoredLocally() {
        signUp()
        val screen = open<VideoSettingActivity>(tap(settings(), RowType.MOVIE_AND_DOWNLOAD_SETTING))
        val rows = list(screen)
        // Five rows: the three choice menus, the network switch, and row 0.
        waitFor { rows.adapter!!.itemCount == 5 }

        // quality → sound only, download quality → high, auto play → always
        for ((menu, choice) in listOf(1 to 4, 2 to 1, 3 to 2)) {
            // Each menu opens a detail list. Tapping a choice there stores it.
            rows.row(menu).performClick()
            val detail = open<VideoSettingDetailActivity>(shadowOf(screen).nextStartedActivity)
            list(detail).row(choice).performClick()
        }
        rows.row(4).findViewById<SwitchCompat>(R.id.autoPlaySwitch).performClick() // any network

        // Settings are kept in the KVS as the ordinals of their enum values, and no server request
        // is checked here.
        assertEquals(VideoQualityType.SOUND.ordinal, kvs.userDomestic.quality)
        assertEquals(VideoQualityType.HIGH.ordinal, kvs.userDomestic.downloadQuality)
        assertEquals(VideoAutoPlaySettingType.ALWAYS.ordinal, kvs.userDomestic.videoAutoPlaySetting)
        assertEquals(NetworkSettingType.ANY.ordinal, kvs.userDomestic.networkSetting)
    }

    @Test
    fun helpAndTermsOpenTheWebView() {
        signUp()
        val screen = settings()

        val help = tap(screen, RowType.HELP)
        assertEquals(SimpleWebView::class.java.name, help.component!!.className)
        // The help row passes its page to the web view as a Uri under "uri".
        assertEquals(Uri.parse("https://helpcenter.example/hc/ja"), help.getParcelableExtra<Uri>("uri"))

        val terms = open<HelpTermActivity>(tap(screen, RowType.TERMS_AND_SERVICE))
        // The terms screen opens its pages in the same web view.
        list(terms).row(1).performClick()
        val page = shadowOf(terms).nextStartedActivity
        assertEquals(SimpleWebView::class.java.name, page.component!!.className)
        assertEquals(Uri.parse("https://service.example/policy/user-agreement-ja/"), page.getParcelableExtra<Uri>("uri"))
    }

    @Test
    fun logoutWipesTheUserAndRestartsAtWelcome() {
        signUp()
        storeDownload()
        val screen = settings()
        // Read before logout, so the key can be shown to be replaced or removed afterwards.
        val cryptKey = app.getSharedPreferences("crypt", 0).getString("key", null)
        val cookies: AcademiaCookieHandler by appKodein.instance()
        // Cookies exist before logout, so finding none afterwards shows that logout cleared them.
        assertTrue(cookies.manager.cookieStore.cookies.isNotEmpty())

        row(screen, RowType.LOGOUT).performClick()
        // Logout only happens after the confirmation dialog's positive button.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { shadowOf(screen).peekNextStartedActivity() != null }

        val restart = shadowOf(screen).nextStartedActivity
        assertEquals(BootstrapActivity::class.java.name, restart.component!!.className)
        // Logout clears the credential, the stored token, the cookies and the stored downloads. It
        // also sets the flag that asks for the FCM token to be refreshed.
        assertEquals("", manager.credential)
        assertEquals("", kvs.userDomestic.token)
        assertTrue(kvs.userDomestic.needToRefreshFCMToken)
        assertEquals(emptyList<Any>(), cookies.manager.cookieStore.cookies)
        val downloads: DownloadMovieFacade by appKodein.instance()
        assertEquals(emptyList<DownloadVideo>(), await(downloads.findAll().test()).values().single())
        // The key under "crypt" is no longer the one from before logout.
        assertFalse(cryptKey == app.getSharedPreferences("crypt", 0).getString("key", null))
        val bootstrap = open<BootstrapActivity>(restart)
        // With no user left, a fresh start lands on Welcome.
        assertEquals(WelcomeActivity::class.java.name, shadowOf(bootstrap).nextStartedActivity.component!!.className)
    }

    @Test
    fun versionRowOpensTheDebugMenuAndMemberIdRowTheGuidance() {
        signUp()
        val screen = settings()

        val debug = tap(screen, RowType.VERSION)
        assertEquals(DebugMenuActivity::class.java.name, debug.component!!.className)
        val menu = open<DebugMenuActivity>(debug)
        // The debug menu shows the user's uid and display name.
        assertEquals("Copy UID: ${self.uid} ${self.displayName}", text(menu.window.decorView, R.id.userInfo))
        menu.findViewById<View>(R.id.showGuidance).performClick()
        assertEquals(AcademiaGuidanceActivity::class.java.name, shadowOf(menu).nextStartedActivity.component!!.className)

        val guidance = open<AcademiaGuidanceActivity>(tap(screen, RowType.ACADEMIA_MEMBER_ID))
        // The send button appears only once the guidance screen has built its content.
        waitFor { guidance.findViewById<View>(R.id.sendButton) != null }
        guidance.findViewById<View>(R.id.sendButton).performClick()
        // The send posts a request that the server records on the user, and then a dialog shows.
        waitFor { server.store.user(self.uid)!!.academiaRequests.isNotEmpty() }
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        // Sending a request leaves the user's role at "GUEST".
        assertEquals("GUEST", server.store.user(self.uid)!!.role)
    }
}
