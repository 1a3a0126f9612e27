/*
 * Drives the app's top screen under Robolectric. launchTop starts the launcher activity once with
 * no account and drains what it starts, then signs a user up, starts it again and builds
 * TopActivity from the intent that second start emits. The tests then work the bottom navigation:
 * switching tabs by fragment tag, the avatar opening settings, the unread badge on the fourth tab,
 * reselecting a tab to scroll its list back up, and the offline layout with its snackbar retry.
 * badges walks the navigation's view tree to find the badge views in layout order. setOnline flips
 * the shadow connectivity manager, and only activities built after the flip see the new state.
 */
package com.mellatro.academia

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import com.mellatro.academia.model.User
import com.mellatro.academia.ui.home.data.HomeRow
import com.mellatro.academia.ui.main.BootstrapActivity
import com.mellatro.academia.ui.offline.OfflineFragment
import com.mellatro.academia.ui.settings.SettingsActivity
import com.mellatro.academia.ui.top.TopActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Signs a new user up and starts the app from its launcher until TopActivity is on screen. */
internal fun AppTestBase.launchTop(before: (User) -> Unit = {}): Pair<TopActivity, User> {
    val app = RuntimeEnvironment.getApplication()
    // The `!!` throws here unless the package declares a launcher activity.
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    // the first start, with no account yet, goes to Welcome
    Robolectric.buildActivity(BootstrapActivity::class.java, Intent(launch)).setup()
    // The empty loop consumes every intent queued so far, so the later check sees only what the
    // second start launches.
    while (shadowOf(app).nextStartedActivity != null) Unit
    // `before` runs on the new user ahead of the second start, so a test can change the account
    // before the app reads it.
    val self = signUp().also(before)
    val boot = Robolectric.buildActivity(BootstrapActivity::class.java, Intent(launch)).setup().get()
    var next: Intent? = null
    // Polls until the bootstrap activity has started something and keeps that first intent.
    waitFor { shadowOf(boot).nextStartedActivity?.also { next = it } != null }
    assertEquals(TopActivity::class.java.name, next!!.component!!.className)
    // TopActivity is built from the exact intent the bootstrap sent, so any extras it carries are
    // kept.
    val top = Robolectric.buildActivity(TopActivity::class.java, next).setup().get()
    waitFor { true }
    return top to self
}

internal val TopActivity.topNavigation: AHBottomNavigation get() = findViewById(R.id.navigation)

/**
 * `single` throws if no fragment or more than one is visible, so every call also checks that
 * exactly one tab is shown.
 */
internal fun TopActivity.visibleTopTab(): Fragment = supportFragmentManager.fragments.single { it.isVisible }

/**
 * The 6000dp-tall screen lays out far more rows at once than a phone would; the scroll test
 * overrides this with 700dp so its list can actually scroll.
 */
@Config(qualifiers = "w400dp-h6000dp")
class TopTest : AppTestBase() {

    private fun setOnline(online: Boolean) {
        val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setDefaultNetworkActive(online)
    }

    /**
     * Depth-first in child order, so the list index follows the tabs' layout order, assuming one
     * badge view per tab.
     */
    private fun badges(v: View): List<TextView> = when {
        v.id == R.id.bottom_navigation_notification -> listOf(v as TextView)
        v is android.view.ViewGroup -> (0 until v.childCount).flatMap { badges(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * A hidden badge reads as "", so a cleared badge and an empty one compare the same.
     */
    private fun badge(top: TopActivity, tab: Int): String = badges(top.topNavigation)[tab].let { if (it.visibility == View.VISIBLE) it.text.toString() else "" }

    @Test
    fun topShowsTheUserAndSwitchesTabs() {
        val (top, _) = launchTop()
        assertEquals("HOME", top.visibleTopTab().tag)
        assertEquals(4, top.topNavigation.itemsCount)
        val avatar = top.findViewById<View>(R.id.rightIcon)
        assertEquals(View.VISIBLE, avatar.visibility)
        // For i = 0..3 it selects (i + 1) % 4, that is 1, 2, 3 and then 0, so the pass ends back
        // on HOME.
        listOf("PROFESSORS", "MYLIST", "NOTIFICATIONS", "HOME").forEachIndexed { i, tag ->
            top.topNavigation.currentItem = (i + 1) % 4
            waitFor { true }
            assertEquals(tag, top.visibleTopTab().tag)
        }
        avatar.performClick()
        // The avatar starts settings for a result, so it is read from the for-result queue.
        assertEquals(SettingsActivity::class.java.name, shadowOf(top).nextStartedActivityForResult.intent.component!!.className)
    }

    @Test
    fun unreadBadgeShowsTheServersCountAndClearsOnTheNoticesTab() {
        val (top, _) = launchTop()
        // Index 3 is the NOTIFICATIONS tab; the count of 3 comes from the server.
        waitFor { badge(top, 3) == "3" }
        top.topNavigation.currentItem = 3
        waitFor { true }
        // After that tab is selected, its badge is hidden.
        assertEquals("", badge(top, 3))
    }

    @Test
    @Config(qualifiers = "w400dp-h700dp")
    fun reselectingATabScrollsItToTheTop() {
        val (top, _) = launchTop()
        val list = top.visibleTopTab().requireView().findViewById<RecyclerView>(R.id.list)
        // More than five rows, so scrolling to the last one moves the first visible row past 0.
        waitFor { list.adapter!!.itemCount > 5 }
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue((list.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition() > 0)
        // Home is already selected, so setting item 0 again counts as a reselection.
        top.topNavigation.currentItem = 0
        // Three seconds of main-looper time let the scroll back to the top finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(0, (list.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition())
    }

    @Test
    fun offlineTabsAndTheSnackbarRetry() {
        val (top, _) = launchTop()
        // Goes offline before a second TopActivity is built from the same intent, so only that new
        // activity starts in the offline state.
        setOnline(false)
        val offline = Robolectric.buildActivity(TopActivity::class.java, top.intent).setup().get()
        waitFor { true }
        // home shows the downloads only, under the offline header
        val home = offline.visibleTopTab().requireView().findViewById<RecyclerView>(R.id.list)
        waitFor { home.adapter!!.itemCount > 0 }
        assertEquals(HomeRow.RowType.OFFLINE_HEADER.ordinal, home.adapter!!.getItemViewType(0))
        offline.topNavigation.currentItem = 1
        waitFor { true }
        // While offline, tab 1 holds OfflineFragment rather than the professors list.
        assertTrue(offline.visibleTopTab() is OfflineFragment)
        val snack = offline.window.decorView.findViewById<View>(com.google.android.material.R.id.snackbar_action)
        // Back online before the retry, so the retry swaps in the real professors tab.
        setOnline(true)
        snack.performClick()
        waitFor { offline.visibleTopTab().tag == "PROFESSORS" }
    }
}
