/*
 * Starts BootstrapActivity in different account states and checks which screen it opens. The first
 * screen is read from the activity's next started intent, and the checks use that intent's extras.
 * Accounts come either from signUp(), which stores an academia token, or from account(), which
 * stores only a credential. KVS flags are set before launch() so the presenter reads them on
 * start. Deep links are resolved through the manifest's intent filters and read back from
 * PendingScheme.
 */
package com.mellatro.academia

import android.content.Intent
import android.net.Uri
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import com.mellatro.academia.io.persistence.kvs.client.KVSClient
import com.mellatro.academia.model.NPRegisterProfile
import com.mellatro.academia.model.User
import com.mellatro.academia.ui.login.LoginActivity
import com.mellatro.academia.ui.login.NpLoginActivity
import com.mellatro.academia.ui.main.BootstrapActivity
import com.mellatro.academia.ui.registration.RegistrationActivity
import com.mellatro.academia.ui.registration.RegistrationNameActivity
import com.mellatro.academia.ui.top.TopActivity
import com.mellatro.academia.ui.web.SimpleWebViewFragment
import com.mellatro.academia.ui.welcome.WelcomeActivity
import com.mellatro.academia.usecase.NPUserFacade
import com.mellatro.academia.util.deeplink.PendingScheme
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Test
import org.kodein.di.generic.instance
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The launcher: where BootstrapPresenter.checkUserLifecycle sends each kind of user, and deep links. */
class BootstrapTest : AppTestBase() {

    private val app get() = RuntimeEnvironment.getApplication()

    /** Starts BootstrapActivity with [intent] and returns the screen it opened. */
    private fun launch(intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!): Intent {
        // setup() runs the activity up to resumed, which starts the presenter's user check.
        val activity = Robolectric.buildActivity(BootstrapActivity::class.java, intent).setup().get()
        // The next screen is started asynchronously, so the main looper runs until one appears.
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity
    }

    /** An account with a stored credential but no academia token yet. */
    private fun account(): String {
        val users: NPUserFacade by appKodein.instance()
        // A random 8-character prefix keeps mail addresses unique, since one server serves the
        // whole run.
        val mail = "b${UUID.randomUUID().toString().take(8)}@example.com"
        await(users.create(mail, PASSWORD).test()).assertComplete()
        // Authenticate stores the credential but fetches no academia token, which is the state the
        // login tests need.
        await(users.authenticate(mail, PASSWORD).test()).assertComplete()
        return mail
    }

    @Test
    fun newUserGoesToWelcome() {
        assertEquals(WelcomeActivity::class.java.name, launch().component!!.className)
    }

    @Test
    fun welcomeOpensSignUpLogInAndTheTerms() {
        // Welcome is built from the intent the launcher actually sent.
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java, launch()).setup().get()
        for ((button, screen) in listOf(R.id.registrationButton to RegistrationActivity::class.java,
                R.id.loginButton to LoginActivity::class.java)) {
            welcome.findViewById<View>(button).performClick()
            val next = shadowOf(welcome).nextStartedActivity
            assertEquals(screen.name, next.component!!.className)
            // Building each opened screen with its intent checks that it starts with those extras.
            Robolectric.buildActivity(screen, next).setup()
        }
        val agreement = welcome.findViewById<TextView>(R.id.agreement)
        (agreement.text as Spanned).getSpans(0, agreement.length(), ClickableSpan::class.java)[0].onClick(agreement)
        waitFor { welcome.supportFragmentManager.fragments.any { it is SimpleWebViewFragment } }
    }

    @Test
    fun signedInOnlineUserGoesToTopOnTheNextStart() {
        launch()
        // The second launch below must see this new account's stored token and user.
        val user = signUp()
        val next = launch()
        assertEquals(TopActivity::class.java.name, next.component!!.className)
        // The user extra carries the signed-up mail address.
        assertEquals(user.mailAddress, next.getParcelableExtra<User>("user")!!.mailAddress)
    }

    @Test
    fun unfinishedRegistrationGoesToRegistrationName() {
        val mail = account()
        val kvs: KVSClient by appKodein.instance()
        // Marks the registration unfinished, so the launcher resumes it at the name step.
        kvs.userDomestic.incompleteAccountRegister = true
        val next = launch()
        assertEquals(RegistrationNameActivity::class.java.name, next.component!!.className)
        assertEquals(mail, next.getParcelableExtra<NPRegisterProfile>("register_profile")!!.mailAddress)
    }

    @Test
    fun userWithoutTokenGoesToLogin() {
        val mail = account()
        val next = launch()
        assertEquals(NpLoginActivity::class.java.name, next.component!!.className)
        assertEquals(mail, next.getParcelableExtra<User>("user")!!.mailAddress)
    }

    @Test
    fun deepLinksReachPendingScheme() {
        val pending: PendingScheme by appKodein.instance()
        for ((link, queued) in listOf(
            "https://mediasite.example/academia/events/12" to "np-academia://events/12",
            "np-academia://professors/3" to "np-academia://professors/3"
        )) {
            // ACTION_VIEW with CATEGORY_BROWSABLE is the intent a browser sends for a link.
            val view = Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
            // Resolution goes through the manifest's filters, so both link forms must be claimed
            // by BootstrapActivity.
            val target = app.packageManager.resolveActivity(view, 0)!!.activityInfo.name
            assertEquals(BootstrapActivity::class.java.name, target)
            launch(view.setClassName(app, target))
            // The https link is queued as the equivalent np-academia URI, and a custom-scheme link
            // is queued unchanged.
            assertEquals(queued, pending.pop().toString())
        }
    }
}
