/*
 * Robolectric tests for the profile screen and its editor, run against the stub server store.
 * ProfileTest checks what one's own profile and another user's profile show. It also checks that
 * an UpdateProfileEvent on the bus refetches the open profile without switching it to the
 * signed-in user, and that a link to a professor's user id opens the professor screen.
 * ProfileEditTest drives the editor through its choice and date dialogs, a gallery pick followed
 * by the crop screen, and save, then returns to the profile held under it. It also checks when the
 * two name fields allow saving.
 */
package com.mellatro.academia.events

import com.mellatro.academia.AppTestBase
import com.mellatro.academia.R
import com.mellatro.academia.appKodein
import com.mellatro.academia.await
import com.mellatro.academia.signUp

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.mellatro.academia.extension.UriParams
import com.mellatro.academia.extension.goto_
import com.mellatro.academia.model.User
import com.mellatro.academia.ui.eventlist.participated.ParticipatedEventListActivity
import com.mellatro.academia.ui.professor.ProfessorActivity
import com.mellatro.academia.ui.profile.ProfileActivity
import com.mellatro.academia.ui.profile.ProfileEditActivity
import com.mellatro.academia.usecase.UserFacade
import com.mellatro.academia.util.observer.bus.RxBus
import com.mellatro.academia.util.observer.event.UpdateProfileEvent
import com.mellatro.academia.util.user.AcademiaUserManager
import com.trello.rxlifecycle3.components.support.RxFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.kodein.di.generic.instance
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import stubserver.App
import stubserver.uuid

@Config(qualifiers = "h4000dp")
class ProfileTest : AppTestBase() {

    /**
     * Launches the profile screen with user passed as the user extra.
     */
    private fun profile(user: User) = launch(ProfileActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), ProfileActivity::class.java).putExtra("user", user))

    /**
     * Sets server-side profile fields and returns the changed map. The screens are expected to
     * show them as "Yamada Taro" and "Acme Engineer", last name first and company before title.
     */
    private fun named(self: User) = server.store.user(self.uid)!!.prof.apply {
        this["lastName"] = "Yamada"; this["firstName"] = "Taro"; this["company"] = "Acme"; this["title"] = "Engineer"
    }

    @Test
    fun ownAndOtherProfilesShowEventsAndViewAllOpensParticipatedEvents() {
        val me = member()
        named(me)
        val manager: AcademiaUserManager by appKodein.instance()
        val ids = (371L..373L).onEach { id ->
            addEvent(id, start = -40, close = -50)
            with(server.store) { apps += App(next(), id, id * 10, me.uid, "RESERVED", uuid(), now()) }
        }
        try {
            val own = profile(manager.self)
            waitFor { own.texts().contains("Yamada Taro") }
            // The own profile carries the edit button, and the other user's profile below must
            // not.
            assertTrue(own.texts().containsAll(listOf("Acme Engineer", "Event 371", own.getString(R.string.editProfile))))
            scrollAll(own)
            own.clickText(own.getString(R.string.viewAll))
            val all = follow(own)
            assertTrue(all is ParticipatedEventListActivity)

            val users: UserFacade by appKodein.instance()
            val other = profile(await(users.get(201).test()).values().single())
            waitFor { other.texts().contains(server.store.user(201)!!.name) }
            assertTrue(other.texts().contains(server.store.event(303)!!["title"] as String))
            assertFalse(other.texts().contains(other.getString(R.string.editProfile)))

            // saving one's own profile refetches the open one, which stays the other user's
            val mark = server.log.size
            val bus: RxBus by appKodein.instance()
            bus.send(UpdateProfileEvent())
            // Any new log line shows that the refetch went out.
            waitFor { server.log.size > mark }
            // Waiting a further second after the request gives a response that swapped in the own
            // profile time to reach the screen before the checks run.
            val landed = System.currentTimeMillis() + 1000
            settle { System.currentTimeMillis() > landed }
            assertTrue(other.texts().contains(server.store.user(201)!!.name))
            assertFalse(other.texts().contains("Yamada Taro"))
        } finally { ids.forEach { dropEvent(it) } }
    }

    @Test
    fun professorUserOpensTheProfessorScreen() {
        member()
        val (host, f) = hostFragment()
        val params: UriParams by appKodein.instance()
        // The test treats user 101 as a professor, so the link must lead to the professor screen
        // rather than a plain profile.
        Uri.parse("np-academia://users/101").goto_(params, f)
        // Peeking leaves the intent queued, so follow can still take it.
        waitFor { org.robolectric.Shadows.shadowOf(host).peekNextStartedActivity() != null }
        assertTrue(follow(host) is ProfessorActivity)
    }
}

@Config(qualifiers = "h4000dp")
class ProfileEditTest : AppTestBase() {

    /**
     * This is Robolectric's most recently shown dialog. Each step below opens one and acts on it
     * before the next step.
     */
    private fun dialog() = org.robolectric.shadows.ShadowDialog.getLatestDialog()

    /** Picks [choice] in the single-choice dialog on screen and presses OK. */
    private fun choose(choice: Int) = (dialog() as androidx.appcompat.app.AlertDialog).run {
        // The row at choice must be a laid-out child of the list, and its position and id are both
        // the index.
        listView.performItemClick(listView.getChildAt(choice), choice, choice.toLong())
        getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
    }

    @Test
    fun editSavesFieldsAndImagesAndTheProfileShowsTheChange() {
        val me = member()
        server.store.user(me.uid)!!.prof.apply { this["lastName"] = "Yamada"; this["firstName"] = "Taro" }
        val manager: AcademiaUserManager by appKodein.instance()
        // The activity is built through a controller rather than launch, so the test can pause,
        // stop and later restart it itself.
        val screen = Robolectric.buildActivity(ProfileActivity::class.java, Intent(RuntimeEnvironment.getApplication(), ProfileActivity::class.java).putExtra("user", manager.self)).setup()
        val profile = screen.get()
        waitFor { profile.texts().contains("Yamada Taro") }
        profile.clickText(profile.getString(R.string.editProfile))
        (dialog() as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick(); settle()
        val edit = follow(profile)
        screen.pause().stop() // under the editor, as on a device
        assertTrue(edit is ProfileEditActivity)
        waitFor { edit.findViewById<EditText>(R.id.lastNameEdit).text.toString() == "Yamada" }
        assertTrue(edit.findViewById<EditText>(R.id.lastNameEdit).isFocusable) // a typed name is no verified name
        assertEquals(View.GONE, edit.findViewById<View>(R.id.realNameLayout).visibility)

        edit.findViewById<EditText>(R.id.lastNameEdit).setText("Suzuki")
        edit.findViewById<EditText>(R.id.companyEdit).setText("NewCo")
        edit.findViewById<EditText>(R.id.titleEdit).setText("CTO")
        // Index 1 of the gender dialog is saved as "female", as the check after save shows.
        edit.findViewById<View>(R.id.genderLayout).performClick(); choose(1)
        edit.findViewById<View>(R.id.birthLayout).performClick(); settle()
        // Year 1990 and month 4 come back from the server store as the Longs 1990 and 4.
        dialog().findViewById<android.widget.NumberPicker>(R.id.picker_year).value = 1990
        dialog().findViewById<android.widget.NumberPicker>(R.id.picker_month).value = 4
        (dialog() as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick(); settle()
        edit.findViewById<View>(R.id.jobCategoryLayout).performClick(); settle()
        // The job category row with this label is saved as "engineer".
        clickText(dialog().window!!.decorView, "エンジニア"); settle()

        // icon: gallery pick, then the crop screen hands the picked file back
        val png = java.io.File(edit.cacheDir, "icon.png").apply { writeBytes(stubserver.png(64, 64, 7)) }
        // Index 0 of the icon dialog is the gallery pick, which must start a GET_CONTENT intent
        // for a result.
        edit.findViewById<View>(R.id.profileIconLayout).performClick(); choose(0); settle()
        val shadow = org.robolectric.Shadows.shadowOf(edit)
        val pick = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        // Feeds the file back as the gallery's answer, after which the editor starts the crop
        // screen for a result.
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png))); settle()
        val crop = shadow.nextStartedActivityForResult
        val cropper = Robolectric.buildActivity(com.theartofdev.edmodo.cropper.CropImageActivity::class.java, crop.intent).setup().get()
        // Runs the crop activity on that intent and hands its result code and intent to the
        // editor.
        shadow.receiveResult(crop.intent, org.robolectric.Shadows.shadowOf(cropper).resultCode, org.robolectric.Shadows.shadowOf(cropper).resultIntent)
        // The icon reaches the server before save is tapped, and it equals the picked file byte
        // for byte.
        waitFor { server.store.user(me.uid)!!.icon != null }
        assertTrue(server.store.user(me.uid)!!.icon!!.contentEquals(png.readBytes()))

        edit.findViewById<Button>(R.id.rightButton).performClick()
        // Save is done once the editor finishes itself.
        waitFor { edit.isFinishing }
        server.store.user(me.uid)!!.prof.let {
            assertEquals(listOf("Suzuki", "Taro", "NewCo", "CTO", "female", 1990L, 4L, "engineer"),
                listOf(it["lastName"], it["firstName"], it["company"], it["title"], it["sex"], it["birthYear"], it["birthMonth"], it["jobCategory"]))
        }
        screen.restart().start().resume() // back on top: the open profile shows the change
        settle { profile.texts().contains("Suzuki Taro") }
        assertTrue(profile.texts().contains("NewCo CTO"))
    }

    @Test
    fun bothNamesAreRequiredToSave() {
        val me = member()
        server.store.user(me.uid)!!.prof.apply { this["lastName"] = "Yamada"; this["firstName"] = "Taro" }
        val edit = launch(ProfileEditActivity::class.java)
        waitFor { edit.findViewById<EditText>(R.id.firstNameEdit).text.toString() == "Taro" }
        val save = edit.findViewById<Button>(R.id.rightButton)
        // Save is enabled while both names are filled.
        assertTrue(save.isEnabled)
        edit.findViewById<EditText>(R.id.firstNameEdit).setText("")
        assertFalse(save.isEnabled)
        assertEquals(View.VISIBLE, edit.findViewById<TextView>(R.id.firstNameError).visibility)
        assertEquals(View.GONE, edit.findViewById<TextView>(R.id.lastNameError).visibility)
        // A single space counts as filled, so the rule checks for empty text rather than blank
        // text, and the error shows only under the emptied field.
        edit.findViewById<EditText>(R.id.firstNameEdit).setText(" ")
        assertTrue(save.isEnabled)
    }
}
