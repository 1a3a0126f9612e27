/*
 * Drives the sign-up screens under Robolectric and checks what they leave behind: each test builds
 * activities, fills in their views, follows the intent each screen starts, and then asserts on the
 * server's user store, its request log, the KVS client and the user manager. Screens chain through
 * next and open. next waits until the previous screen has started an intent and takes it. open
 * asserts that the intent targets the expected class and builds that activity through setup.
 * Social sign-up never reaches either service: the test hands the registration screen the result
 * intent that FacebookActivity or TwitterActivity would set, with a random token so the created
 * user can be found again.
 */
package com.mellatro.academia

import android.app.Activity
import android.content.ComponentName
import android.content.ContentProvider
import android.content.DialogInterface
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.NumberPicker
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.facebook.AccessToken
import com.facebook.AccessTokenSource
import com.mellatro.academia.io.persistence.kvs.client.KVSClient
import com.mellatro.academia.model.NPRegisterProfile
import com.mellatro.academia.model.User
import com.mellatro.academia.params.Constants
import com.mellatro.academia.ui.login.FacebookActivity
import com.mellatro.academia.ui.login.TwitterActivity
import com.mellatro.academia.ui.main.BootstrapActivity
import com.mellatro.academia.ui.registration.RegistrationActivity
import com.mellatro.academia.ui.registration.RegistrationByMailActivity
import com.mellatro.academia.ui.registration.RegistrationCompleteActivity
import com.mellatro.academia.ui.registration.RegistrationNameActivity
import com.mellatro.academia.ui.registration.RegistrationProfileActivity
import com.mellatro.academia.ui.registration.RegistrationTagActivity
import com.mellatro.academia.ui.top.TopActivity
import com.mellatro.academia.ui.welcome.WelcomeActivity
import com.mellatro.academia.util.user.AcademiaUserManager
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.Duration
import org.kodein.di.generic.instance
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Jobs 2-4: signing up by mail, with Facebook or Twitter, and coming back to an unfinished sign-up. */
class RegistrationTest : AppTestBase() {

    @Test
    fun signUpByMailGoesThroughNameProfileAndTagsToTop() {
        // The random part makes the address unique, so the single lookups below find only the user
        // this test created.
        val mail = newMail()
        // Reached by the same taps a user makes from a fresh launch, so this also covers the
        // screen routing.
        val byMail = toMailForm()
        submit(byMail, mail, PASSWORD)
        // The mail step sets the incomplete flag checked next. It is cleared again only after the
        // complete screen, as the last assertion shows.
        val name = open(next(byMail), RegistrationNameActivity::class.java)
        val kvs: KVSClient by appKodein.instance()
        // The KVS client comes from the app's own DI container, so it is the instance the screens
        // write to.
        assertTrue(kvs.userDomestic.incompleteAccountRegister)

        name.findViewById<TextView>(R.id.lastNameEdit).text = "Yamada"
        name.findViewById<TextView>(R.id.firstNameEdit).text = "Hanako"
        name.findViewById<View>(R.id.genderLayout).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).apply {
            // List position 1 is the choice that the profile assertion below expects to be stored
            // as "female".
            listView.performItemClick(listView.getChildAt(1), 1, 1)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        name.findViewById<View>(R.id.birthLayout).performClick()
        // The year/month picker is a fragment dialog. Fragment transactions commit asynchronously,
        // so the picker is looked up by tag only after this pass of pending work.
        waitFor { true }
        (name.supportFragmentManager.findFragmentByTag("YearMonthPickerDialog") as DialogFragment).dialog!!.apply {
            // These picker values reach the server as birthYear 1990L and birthMonth 4L, as the
            // map assertion at the end checks.
            findViewById<NumberPicker>(R.id.picker_year).value = 1990
            findViewById<NumberPicker>(R.id.picker_month).value = 4
            (this as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        name.findViewById<View>(R.id.nextButton).performClick()

        val profile = open(next(name), RegistrationProfileActivity::class.java)
        profile.findViewById<TextView>(R.id.companyEdit).text = "Mellatro"
        profile.findViewById<TextView>(R.id.titleEdit).text = "Engineer"
        profile.findViewById<View>(R.id.registrationButton).performClick()

        val tags = open(next(profile), RegistrationTagActivity::class.java)
        val list = tags.findViewById<RecyclerView>(R.id.tagContainer)
        // The tag chips load from the server, so clicks wait until all six rows are attached.
        waitFor { list.childCount == 6 }
        // Children 1 and 3 are expected to be saved as tag ids 2 and 4, so on this list a child's
        // id is its position plus one.
        list.getChildAt(1).performClick()
        list.getChildAt(3).performClick()
        tags.findViewById<View>(R.id.registrationButton).performClick()

        val complete = open(next(tags), RegistrationCompleteActivity::class.java)
        complete.findViewById<View>(R.id.completeButton).performClick()
        assertEquals(TopActivity::class.java.name, next(complete).component!!.className)

        // single also fails when more than one user has this mail, not only when none does.
        val user = server.store.users.values.single { it.mail == mail }
        assertEquals(PASSWORD, user.password)
        assertEquals(mapOf("lastName" to "Yamada", "firstName" to "Hanako", "sex" to "female", "birthYear" to 1990L,
            "birthMonth" to 4L, "company" to "Mellatro", "title" to "Engineer"), user.prof.filterValues { it != null })
        // Only the tags the user picked are saved.
        assertEquals(listOf(2L, 4L), user.tags)
        assertFalse(kvs.userDomestic.incompleteAccountRegister)
    }

    @Test
    fun mailAndPasswordAreCheckedByTheirPatternsBeforeAnythingIsSent() {
        // Only requests logged after this mark count, since earlier tests may have posted to the
        // server.
        val mark = server.log.size
        val app = RuntimeEnvironment.getApplication()
        val badMail = app.getString(R.string.invalid_mail_address_message)
        val badPassword = app.getString(R.string.invalid_mail_password_message)
        // Each triple is the typed mail, the typed password and the snackbar text expected for it.
        // The first three fail on the mail and the rest on the password: empty, letters only,
        // digits only, five characters, 21 characters, and one containing a space.
        for ((mail, password, message) in listOf(
            Triple("", "", badMail),
            Triple("user@example", PASSWORD, badMail),
            Triple("user example@example.com", PASSWORD, badMail),
            Triple(newMail(), "", badPassword),
            Triple(newMail(), "password", badPassword),
            Triple(newMail(), "12345678", badPassword),
            Triple(newMail(), "pass1", badPassword),
            Triple(newMail(), "paxsr0qc6wvpla0hk3llj", badPassword),
            Triple(newMail(), "passw0rd 1", badPassword)
        )) {
            // A fresh form for each case, so no text or snackbar carries over from the previous
            // one.
            val form = mailForm()
            submit(form, mail, password)
            // The mail and password pair is the failure message, so a failing assertion shows
            // which case broke.
            assertEquals("$mail / $password", message, snackbar(form))
            // A rejected form starts no next screen.
            assertEquals(null, shadowOf(form).nextStartedActivity)
            // the snackbar times out, so the next form's one is not queued behind it
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        }
        // No sign-up request of any case reached the server.
        assertTrue(server.log.drop(mark).none { it.startsWith("POST /self") })
    }

    @Test
    fun aTakenMailIsRefusedWithAnErrorAndChangesNothing() {
        val mail = newMail()
        val first = mailForm()
        submit(first, mail, PASSWORD)
        // Waiting for the first form's next intent makes sure the first account exists before the
        // second try.
        next(first)

        val second = mailForm()
        submit(second, mail, "other0pass")
        // The refusal comes back from the server, so the snackbar appears only after the request
        // completes.
        waitFor { snackbar(second) != null }
        // the server's 409 message shows
        assertEquals("mailAddress already registered", snackbar(second))
        // The form stays open with its button, so the user can correct the mail and retry.
        assertTrue(second.findViewById<View>(R.id.registrationButton).isShown)
        assertEquals(null, shadowOf(second).nextStartedActivity)
        // The stored password is still the first one, so the second submit changed nothing.
        assertEquals(PASSWORD, server.store.users.values.single { it.mail == mail }.password)
    }

    @Test
    fun theNameStepGoesOnOnlyWithBothNames() {
        // Only the user id and mail are set. Every profile field is null and the tag list is
        // empty, as the name step receives them after the mail step.
        val profile = NPRegisterProfile(1L, newMail(), null, null, null, null, null, null, null, emptyList())
        val name = Robolectric.buildActivity(RegistrationNameActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), RegistrationNameActivity::class.java).putExtra("register_profile", profile)).setup().get()
        // Each check pairs the button's enabled state with the visibility of the last-name and
        // first-name errors.
        val next = name.findViewById<View>(R.id.nextButton)
        fun errors() = listOf(R.id.lastNameError, R.id.firstNameError).map { name.findViewById<View>(it).isShown }

        // With both names empty, both errors show and the button is disabled.
        assertEquals(false to listOf(true, true), next.isEnabled to errors())
        name.findViewById<TextView>(R.id.lastNameEdit).text = "Yamada"
        assertEquals(false to listOf(false, true), next.isEnabled to errors())
        name.findViewById<TextView>(R.id.firstNameEdit).text = "Hanako"
        assertEquals(true to listOf(false, false), next.isEnabled to errors())
        // Clearing a name brings its error back and disables the button again.
        name.findViewById<TextView>(R.id.lastNameEdit).text = ""
        assertEquals(false to listOf(true, false), next.isEnabled to errors())
    }

    @Test
    fun signUpWithFacebookSignsUpOnTheServerAndContinuesAtTheMailForm() {
        // A random token, so the server user it creates can be found by its fb field.
        val fbToken = "fb${UUID.randomUUID()}"
        val registration = toRegistration()
        registration.findViewById<View>(R.id.fbRegister).performClick()
        val facebook = shadowOf(registration).nextStartedActivity
        // FacebookActivity hands the login to the SDK (started by its provider, as the system would), whose
        // server can't be reached: the SDK's answer is the token FacebookActivity returns
        startFacebookSdk()
        // Building FacebookActivity from the intent the button started checks that it hands off to
        // the SDK's own login activity.
        val sdk = shadowOf(Robolectric.buildActivity(FacebookActivity::class.java, facebook).setup().get()).nextStartedActivity
        assertEquals("com.facebook.FacebookActivity", sdk.component!!.className)
        // Delivers the result FacebookActivity would set, carrying the token under the key it
        // uses.
        shadowOf(registration).receiveResult(facebook, Activity.RESULT_OK, Intent().putExtra("key_fb_token", fbAccessToken(fbToken)))

        val byMail = open(next(registration), RegistrationByMailActivity::class.java)
        // The server created exactly one user for this Facebook token.
        val user = server.store.users.values.single { it.fb == fbToken }
        val manager: AcademiaUserManager by appKodein.instance()
        // The app now holds a session token that the server maps to that new user.
        assertEquals(user.id, server.store.tokens[manager.token])
        // the social account gets its mail and password, then the name step
        val mail = newMail()
        submit(byMail, mail, PASSWORD)
        val name = next(byMail)
        assertEquals(RegistrationNameActivity::class.java.name, name.component!!.className)
        // The name step receives the id of the user created by the Facebook sign-up, not a new
        // account.
        assertEquals(user.id, name.getParcelableExtra<NPRegisterProfile>("register_profile")!!.userId)
        // The mail and password were added to the same server user.
        assertEquals(mail to PASSWORD, user.mail to user.password)
    }

    @Test
    fun signUpWithTwitterGoesThroughTheTwitterAppsSingleSignOn() {
        // Without the Twitter app installed with its signature and sign-on activity, the sign-up
        // would not take the single sign-on path checked in answerTwitterSso.
        installTwitterApp()
        val registration = toRegistration()
        registration.findViewById<View>(R.id.twRegister).performClick()
        val twitter = shadowOf(registration).nextStartedActivity
        // The pair is the result code and result intent TwitterActivity finished with, handed on
        // unchanged.
        val token = answerTwitterSso(twitter, "tw${UUID.randomUUID()}", "secret1")
        shadowOf(registration).receiveResult(twitter, token.first, token.second)

        open(next(registration), RegistrationByMailActivity::class.java)
        // The user is found by the token TwitterActivity returned under key_twitter_token. The
        // secret is stored next to it.
        val user = server.store.users.values.single { it.tw == token.second.getStringExtra("key_twitter_token") }
        assertEquals("secret1", user.twSecret)
    }

    @Test
    fun aSocialAccountSignedUpBeforeIsRefusedWithItsMessage() {
        val fbToken = "fb${UUID.randomUUID()}"
        // An existing account already linked to the same Facebook token.
        server.store.newUser().fb = fbToken
        val registration = toRegistration()
        registration.findViewById<View>(R.id.fbRegister).performClick()
        // The token goes straight to the registration screen as FacebookActivity's result, without
        // running that activity.
        shadowOf(registration).receiveResult(shadowOf(registration).nextStartedActivity, Activity.RESULT_OK,
            Intent().putExtra("key_fb_token", fbAccessToken(fbToken)))

        waitFor { snackbar(registration) != null }
        assertEquals(registration.getString(R.string.exist_social_account), snackbar(registration))
        // The refusal shows only the message and starts no screen.
        assertEquals(null, shadowOf(registration).nextStartedActivity)
    }

    @Test
    fun anUnfinishedSignUpResumesAtTheNameStepOnTheNextStart() {
        val mail = newMail()
        val byMail = toMailForm()
        submit(byMail, mail, PASSWORD)
        // The sign-up stops at the name step with the incomplete flag set.
        open(next(byMail), RegistrationNameActivity::class.java)

        // A fresh launch through the launcher intent, as after restarting the app.
        val boot = Robolectric.buildActivity(BootstrapActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        val name = open(next(boot), RegistrationNameActivity::class.java)
        val profile = name.intent.getParcelableExtra<NPRegisterProfile>("register_profile")!!
        // The resumed name step receives the server's id for this mail, so it continues the same
        // account.
        assertEquals(server.store.byMail(mail)!!.id to mail, profile.userId to profile.mailAddress)
        name.findViewById<TextView>(R.id.lastNameEdit).text = "Sato"
        name.findViewById<TextView>(R.id.firstNameEdit).text = "Ken"
        name.findViewById<View>(R.id.nextButton).performClick()
        open(next(name), RegistrationProfileActivity::class.java)
    }

    // region helpers
    private fun newMail() = "r${UUID.randomUUID().toString().take(8)}@example.com"

    /**
     * A launch with no user signed in goes from Bootstrap to Welcome, whose registration button
     * opens the registration screen.
     */
    private fun toRegistration(): RegistrationActivity {
        val boot = Robolectric.buildActivity(BootstrapActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        val welcome = open(shadowOf(boot).nextStartedActivity, WelcomeActivity::class.java)
        welcome.findViewById<View>(R.id.registrationButton).performClick()
        return open(shadowOf(welcome).nextStartedActivity, RegistrationActivity::class.java)
    }

    /** Launcher → Welcome → Registration → the mail form. */
    private fun toMailForm(): RegistrationByMailActivity {
        // The mail button on the registration screen opens the mail form.
        val registration = toRegistration()
        registration.findViewById<View>(R.id.mailRegister).performClick()
        return open(shadowOf(registration).nextStartedActivity, RegistrationByMailActivity::class.java)
    }

    /** The mail form as the registration screen's mail button opens it. */
    private fun mailForm() = Robolectric.buildActivity(RegistrationByMailActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), RegistrationByMailActivity::class.java).putExtra("user", User.empty())).setup().get()

    /**
     * Types the mail and password into the form and taps its registration button.
     */
    private fun submit(form: Activity, mail: String, password: String) {
        form.findViewById<TextView>(R.id.mailAddressEdit).text = mail
        form.findViewById<TextView>(R.id.passwordEdit).text = password
        // The button is enabled by hand so the click reaches the form's own checks even when the
        // form has left it disabled, as with the invalid inputs above.
        form.findViewById<View>(R.id.registrationButton).apply { isEnabled = true }.performClick()
        // A condition that is already true, so waitFor only gives queued work a turn before
        // returning.
        waitFor { true }
    }

    // endregion
}

// region screen helpers, shared with LoginTest
internal fun AppTestBase.next(from: Activity): Intent {
    // peek leaves the intent queued. The following call takes it, so the next next() sees only
    // later intents.
    waitFor { shadowOf(from).peekNextStartedActivity() != null }
    return shadowOf(from).nextStartedActivity
}

/**
 * Fails on the class name before building, so a wrong route shows as an assertion error rather
 * than the wrong activity being started.
 */
internal fun <T : AppCompatActivity> open(intent: Intent, type: Class<T>): T {
    assertEquals(type.name, intent.component!!.className)
    // setup runs the activity through create, start and resume, as a user opening it would see.
    return Robolectric.buildActivity(type, intent).setup().get()
}

/**
 * Returns the snackbar text showing in the activity's window, or null when there is none.
 */
internal fun snackbar(activity: Activity): String? {
    // Depth-first search from the decor view. Children are tried last to first, so a view added
    // later, such as a newer snackbar, is found before an older one.
    fun find(v: View): TextView? = if (v.id == com.google.android.material.R.id.snackbar_text) v as TextView
    else (v as? ViewGroup)?.let { g -> (g.childCount - 1 downTo 0).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
    // The text is copied out as a String, so later changes to the view don't affect the returned
    // value.
    return find(activity.window.decorView)?.text?.toString()
}
// endregion

// region social stand-ins, shared with LoginTest
/** A Facebook token as the SDK hands it to FacebookActivity, which passes it on under "key_fb_token". */
internal fun fbAccessToken(token: String) = AccessToken(token, "app", "fbuser", null, null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null)

/** Starts the manifest's Facebook SDK provider, as the system does at the app's start (Robolectric doesn't). */
internal fun startFacebookSdk() {
    // The provider is looked up by the authority of the app's package name plus
    // FacebookInitProvider. The !! fails the test if the manifest declares no such provider.
    val app = RuntimeEnvironment.getApplication()
    val info = app.packageManager.resolveContentProvider("${app.packageName}.FacebookInitProvider", 0)!!
    @Suppress("UNCHECKED_CAST")
    Robolectric.buildContentProvider(Class.forName(info.name) as Class<ContentProvider>).create(info)
}

/** Installs the Twitter app as the app checks it: its package, signature and single sign-on activity. */
internal fun installTwitterApp() {
    // Registers the package with the package manager's shadow, so queries for it by package name
    // find it.
    shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().apply {
        packageName = Constants.TWITTER_PACKAGE_NAME
        // The signature is set so the app's check of the installed package matches.
        signatures = arrayOf(Signature(Constants.TWITTER_SIGNATURE))
        applicationInfo = ApplicationInfo().apply { packageName = Constants.TWITTER_PACKAGE_NAME }
        // Declares the sign-on activity that TwitterActivity is expected to start by component
        // name.
        activities = arrayOf(ActivityInfo().apply { packageName = Constants.TWITTER_PACKAGE_NAME; name = Constants.SSO_CLASS_NAME })
    })
}

/** Runs TwitterActivity from [intent]; the Twitter app's sign-on answers with [token] and [secret]. Returns what TwitterActivity sets. */
internal fun answerTwitterSso(intent: Intent, token: String, secret: String): Pair<Int, Intent> {
    // Fails unless the registration screen really started TwitterActivity.
    assertEquals(TwitterActivity::class.java.name, intent.component!!.className)
    val twitter = Robolectric.buildActivity(TwitterActivity::class.java, intent).setup().get()
    val sso = shadowOf(twitter).nextStartedActivity
    // TwitterActivity must open the installed app's sign-on component.
    assertEquals(ComponentName(Constants.TWITTER_PACKAGE_NAME, Constants.SSO_CLASS_NAME), sso.component)
    // The sign-on activity answers under the extras "tk" and "ts".
    shadowOf(twitter).receiveResult(sso, Activity.RESULT_OK, Intent().putExtra("tk", token).putExtra("ts", secret))
    // TwitterActivity finishes as soon as it has the answer, so its result is set.
    assertTrue(twitter.isFinishing)
    // The result code and intent are read after finishing, so they hold what TwitterActivity set
    // from the sign-on answer.
    return shadowOf(twitter).resultCode to shadowOf(twitter).resultIntent
}
// endregion
