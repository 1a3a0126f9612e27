/*
 * These tests walk the login screens under Robolectric. Each starts at BootstrapActivity and feeds
 * every started Intent to open() to get the next activity, or answers a social sign-in with a
 * faked activity result. Users are created directly in the stub server's store. Success is judged
 * by the next screen started and by store.tokens mapping the AcademiaUserManager's token back to
 * the expected user id.
 */
package com.mellatro.academia

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.mellatro.academia.ui.login.FacebookActivity
import com.mellatro.academia.ui.login.LoginActivity
import com.mellatro.academia.ui.login.MailLoginActivity
import com.mellatro.academia.ui.login.NpLoginActivity
import com.mellatro.academia.ui.main.BootstrapActivity
import com.mellatro.academia.ui.registration.RegistrationByMailActivity
import com.mellatro.academia.ui.registration.RegistrationNameActivity
import com.mellatro.academia.ui.top.TopActivity
import com.mellatro.academia.ui.welcome.WelcomeActivity
import com.mellatro.academia.usecase.NPUserFacade
import com.mellatro.academia.util.user.AcademiaUserManager
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.kodein.di.generic.instance
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Jobs 5-6: logging in by mail, with Facebook or Twitter, and again with a stored account (NpLogin). */
class LoginTest : AppTestBase() {

    @Test
    fun mailLoginFetchesTheTokenAndOpensTop() {
        val user = server.store.newUser().apply { mail = newMail(); password = PASSWORD }
        val form = toMailLogin()
        login(form, user.mail!!, PASSWORD)

        val top = next(form)
        assertEquals(TopActivity::class.java.name, top.component!!.className)
        val manager: AcademiaUserManager by appKodein.instance()
        // store.tokens maps each issued token to its user id, so this proves the app holds a token
        // the server issued for this user.
        assertEquals(user.id, server.store.tokens[manager.token])
        assertEquals(user.id, manager.self.uid)
    }

    @Test
    fun aWrongPasswordShowsTheErrorAndOpensNothing() {
        val user = server.store.newUser().apply { mail = newMail(); password = PASSWORD }
        val form = toMailLogin()
        login(form, user.mail!!, "wrong0password")

        waitFor { snackbar(form) != null }
        // the server's 401 message shows
        assertEquals("unauthorized", snackbar(form))
        assertEquals(null, shadowOf(form).nextStartedActivity)
        val manager: AcademiaUserManager by appKodein.instance()
        // After a failed login, no token has been stored.
        assertTrue(manager.token.isEmpty())
    }

    @Test
    fun facebookLoginOfACompleteAccountOpensTop() {
        val fbToken = "fb${UUID.randomUUID()}"
        // A random Facebook token makes sure this user is the only one the stub can match.
        val user = server.store.newUser().apply { fb = fbToken; mail = newMail(); password = PASSWORD; prof["firstName"] = "Aki" }
        val login = toLogin()
        login.findViewById<View>(R.id.fbLogin).performClick()
        val facebook = shadowOf(login).nextStartedActivity
        assertEquals(FacebookActivity::class.java.name, facebook.component!!.className)
        // The faked result carries the Facebook token under "key_fb_token", which stands in for
        // FacebookActivity's real answer.
        shadowOf(login).receiveResult(facebook, Activity.RESULT_OK, Intent().putExtra("key_fb_token", fbAccessToken(fbToken)))

        assertEquals(TopActivity::class.java.name, next(login).component!!.className)
        val manager: AcademiaUserManager by appKodein.instance()
        assertEquals(user.id, server.store.tokens[manager.token])
    }

    @Test
    fun twitterLoginSendsAnAccountWithoutMailOrNameBackToRegistration() {
        installTwitterApp()
        // The first user has no mail and goes to mail registration; the second has mail but no
        // name and goes to name registration.
        for ((user, screen) in listOf(
            server.store.newUser() to RegistrationByMailActivity::class.java,
            server.store.newUser().apply { mail = newMail(); password = PASSWORD } to RegistrationNameActivity::class.java
        )) {
            val login = Robolectric.buildActivity(LoginActivity::class.java, Intent(RuntimeEnvironment.getApplication(), LoginActivity::class.java)).setup().get()
            login.findViewById<View>(R.id.twLogin).performClick()
            val twitter = shadowOf(login).nextStartedActivity
            // The Twitter credentials are set on the store user only now, so the SSO answer and
            // the store agree for this user.
            user.tw = "tw${user.id}"; user.twSecret = "s${user.id}"
            val (code, data) = answerTwitterSso(twitter, user.tw!!, user.twSecret!!)
            shadowOf(login).receiveResult(twitter, code, data)

            assertEquals(screen.name, next(login).component!!.className)
            assertTrue(login.isFinishing)
            val manager: AcademiaUserManager by appKodein.instance()
            // A token is issued even though the account still needs registration.
            assertEquals(user.id, server.store.tokens[manager.token])
        }
    }

    @Test
    fun aSocialAccountWithoutAnAccountShowsTheLoginError() {
        val login = toLogin()
        login.findViewById<View>(R.id.fbLogin).performClick()
        // This Facebook token matches no user in the store, so the login must fail.
        shadowOf(login).receiveResult(shadowOf(login).nextStartedActivity, Activity.RESULT_OK,
            Intent().putExtra("key_fb_token", fbAccessToken("fb${UUID.randomUUID()}")))

        waitFor { snackbar(login) != null }
        assertEquals(login.getString(R.string.login_error), snackbar(login))
        assertEquals(null, shadowOf(login).nextStartedActivity)
    }

    @Test
    fun aStoredAccountWithoutTokenLogsInAgainThroughNpLogin() {
        val user = server.store.newUser().apply { mail = newMail(); password = PASSWORD; prof["firstName"] = "Aki"; prof["lastName"] = "Mori" }
        val users: NPUserFacade by appKodein.instance()
        // Authenticating here leaves a stored account, so the launcher routes to NpLoginActivity
        // rather than the welcome screen.
        await(users.authenticate(user.mail!!, PASSWORD).test()).assertComplete()

        val boot = Robolectric.buildActivity(BootstrapActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        val np = open(next(boot), NpLoginActivity::class.java)
        // The name appears as last name then first name, "Mori Aki".
        waitFor { np.findViewById<TextView>(R.id.userName).text == "Mori Aki" }
        val bus: com.mellatro.academia.util.observer.bus.RxBus by appKodein.instance()
        // Sending a WebViewEvent on the bus makes the login screen open a WebView for the given
        // page.
        bus.send(com.mellatro.academia.util.observer.event.WebViewEvent(android.net.Uri.parse("https://company.example/policy/user-agreement-ja/")))
        waitFor { np.findViewById<android.webkit.WebView>(R.id.webview) != null }
        assertTrue(shadowOf(np.findViewById<android.webkit.WebView>(R.id.webview)).wasClearCacheCalled())
        np.onBackPressed()
        np.findViewById<View>(R.id.loginButton).performClick()

        assertEquals(TopActivity::class.java.name, next(np).component!!.className)
        assertTrue(np.isFinishing)
        val manager: AcademiaUserManager by appKodein.instance()
        assertEquals(user.id, server.store.tokens[manager.token])
    }

    // region helpers
    private fun newMail() = "l${UUID.randomUUID().toString().take(8)}@example.com"

    /** Launcher → Welcome → Login. */
    private fun toLogin(): LoginActivity {
        // ACTION_MAIN starts the bootstrap the way the launcher would.
        val boot = Robolectric.buildActivity(BootstrapActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        val welcome = open(shadowOf(boot).nextStartedActivity, WelcomeActivity::class.java)
        welcome.findViewById<View>(R.id.loginButton).performClick()
        return open(shadowOf(welcome).nextStartedActivity, LoginActivity::class.java)
    }

    private fun toMailLogin(): MailLoginActivity {
        val login = toLogin()
        login.findViewById<View>(R.id.mailLogin).performClick()
        return open(shadowOf(login).nextStartedActivity, MailLoginActivity::class.java)
    }

    private fun login(form: Activity, mail: String, password: String) {
        // The text is set directly on the fields before the click, so no typing is simulated.
        form.findViewById<TextView>(R.id.mailAddressEdit).text = mail
        form.findViewById<TextView>(R.id.passwordEdit).text = password
        form.findViewById<View>(R.id.loginButton).performClick()
    }

    // endregion
}
