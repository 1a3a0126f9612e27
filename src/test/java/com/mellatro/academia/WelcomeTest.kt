/*
 * Checks that a fresh launcher start of BootstrapActivity lands on WelcomeActivity, that its two
 * buttons start registration and login, and that its two agreement links push a
 * SimpleWebViewFragment loading each expected address, which back then pops. A second test repeats
 * the link check on the registration, login and mail-login screens, and a third walks the tutorial
 * reached from the debug menu. Started intents are read from Robolectric shadows. The private open
 * helper asserts an intent's target class before building that activity from the same intent, so
 * its extras carry over.
 */
package com.mellatro.academia

import android.content.Intent
import android.net.Uri
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.mellatro.academia.ui.login.LoginActivity
import com.mellatro.academia.ui.login.MailLoginActivity
import com.mellatro.academia.ui.main.BootstrapActivity
import com.mellatro.academia.ui.registration.RegistrationActivity
import com.mellatro.academia.ui.settings.DebugMenuActivity
import com.mellatro.academia.ui.tutorial.TutorialActivity
import com.mellatro.academia.ui.web.SimpleWebViewFragment
import com.mellatro.academia.ui.welcome.WelcomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 1: the welcome screen a new install opens on, its two buttons and its two agreement links. */
class WelcomeTest : AppTestBase() {

    @Test
    fun newInstallOpensWelcomeWhoseButtonsAndLinksLeadOn() {
        // The ACTION_MAIN intent mirrors a launcher start, and setup() drives create, start and
        // resume, so the redirect to the welcome screen has been requested by the time get()
        // returns.
        val boot = Robolectric.buildActivity(BootstrapActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        val welcome = open(shadowOf(boot).nextStartedActivity, WelcomeActivity::class.java)

        // nextStartedActivity removes the intent it returns, so each assertion below sees only the
        // start caused by the click just before it.
        welcome.findViewById<TextView>(R.id.registrationButton).performClick()
        assertEquals(RegistrationActivity::class.java.name, shadowOf(welcome).nextStartedActivity.component!!.className)
        welcome.findViewById<TextView>(R.id.loginButton).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(welcome).nextStartedActivity.component!!.className)

        val agreement = welcome.findViewById<TextView>(R.id.agreement)
        // The cast requires the agreement text to be Spanned. getSpans over the whole length
        // collects every ClickableSpan in it.
        val links = (agreement.text as Spanned).let { t -> t.getSpans(0, t.length, ClickableSpan::class.java) }
        assertEquals(2, links.size)
        // zip pairs the spans, in the order getSpans returns them, with the expected addresses, so
        // the user agreement must come first and the privacy policy second.
        for ((link, url) in links.zip(listOf("https://policy.example/user-agreement-ja/", "https://policy.example/privacy-policy-ja/"))) {
            link.onClick(agreement)
            // The welcome screen already holds one back-stack entry, so a count of 2 means the web
            // fragment's transaction has been committed; it is awaited because it is not done
            // synchronously with the click.
            waitFor { welcome.supportFragmentManager.backStackEntryCount == 2 }
            val web = welcome.supportFragmentManager.fragments.last() as SimpleWebViewFragment
            assertEquals(Uri.parse(url), web.requireArguments().getParcelable<Uri>("url"))
            // The WebView shadow records the last URL passed to it, which proves the fragment
            // actually loaded its "url" argument and did not only receive it.
            assertEquals(url, shadowOf(web.requireView().findViewById<WebView>(R.id.webview)).lastLoadedUrl)
            welcome.onBackPressed()
            // Waiting for the count to fall back to 1 restores the baseline; without it, the
            // second link's wait for 2 would pass at once on the first link's fragment.
            waitFor { welcome.supportFragmentManager.backStackEntryCount == 1 }
        }
    }

    @Test
    fun registrationAndLoginScreensOpenTheirLinksInTheWebViewToo() {
        val app = RuntimeEnvironment.getApplication()
        // Each triple is a screen class, the id of the view to click and the address expected in
        // the web view. MailLoginActivity appears twice, once for its agreement link and once for
        // its forgot-password view.
        for ((type, view, url) in listOf(
            Triple(RegistrationActivity::class.java, R.id.agreement, "https://www.company.example/policy/privacy-policy-ja/"),
            Triple(LoginActivity::class.java, R.id.agreement, "https://company.example/policy/privacy-policy-ja/"),
            Triple(MailLoginActivity::class.java, R.id.agreement, "https://app.example/policy/privacy-policy-ja/"),
            Triple(MailLoginActivity::class.java, R.id.forgetPassword, "https://app.example/forgotpassword")
        )) {
            // Each triple builds a fresh activity, so no back stack carries over from the previous
            // one.
            val screen = Robolectric.buildActivity(type, Intent(app, type)).setup().get()
            // The next line clicks the last ClickableSpan when the text is Spanned; plain text
            // makes the as? cast yield null, and the view itself is clicked instead.
            val link = screen.findViewById<TextView>(view)
            (link.text as? Spanned)?.let { t -> t.getSpans(0, t.length, ClickableSpan::class.java).last().onClick(link) } ?: link.performClick()
            waitFor { screen.supportFragmentManager.fragments.last() is SimpleWebViewFragment }
            val web = screen.supportFragmentManager.fragments.last() as SimpleWebViewFragment
            assertEquals(url, shadowOf(web.requireView().findViewById<WebView>(R.id.webview)).lastLoadedUrl)
            screen.onBackPressed()
            waitFor { screen.supportFragmentManager.fragments.last() !is SimpleWebViewFragment }
            // The back press only removes the web fragment; the screen itself must not be
            // finishing.
            assertFalse(screen.isFinishing)
        }
    }

    /** Job 7: the tutorial, which only the debug menu (Settings → version row in debug builds) starts. */
    @Test
    fun debugMenuOpensTheTutorialWhoseButtonPagesThroughAndCloses() {
        val self = signUp()
        val app = RuntimeEnvironment.getApplication()
        // The signed-up user is passed under the "user" extra when the debug menu is built.
        val debug = Robolectric.buildActivity(DebugMenuActivity::class.java, Intent(app, DebugMenuActivity::class.java).putExtra("user", self)).setup().get()
        debug.findViewById<View>(R.id.showTutorial).performClick()
        val tutorial = open(shadowOf(debug).nextStartedActivity, TutorialActivity::class.java)

        val pager = tutorial.findViewById<ViewPager>(R.id.pager)
        val button = tutorial.findViewById<Button>(R.id.button)
        // Pages 0 to 2 each show the "next" label, and each click moves the pager one page on.
        for (page in 0..2) {
            assertEquals(page, pager.currentItem)
            assertEquals(app.getString(R.string.next), button.text.toString())
            button.performClick()
        }
        // After three clicks the pager sits on page 3 and the button switches to the start label.
        assertEquals(3, pager.currentItem)
        assertEquals(app.getString(R.string.start_academia), button.text.toString())
        tutorial.onBackPressed()
        // Back on the last page leaves the tutorial open; only the button below finishes it.
        assertFalse(tutorial.isFinishing)
        button.performClick()
        assertTrue(tutorial.isFinishing)
    }

    private fun <T : AppCompatActivity> open(intent: Intent, type: Class<T>): T {
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }
}
