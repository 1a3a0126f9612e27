/*
 * Robolectric tests that an event's participants list and a member's participated-events list fill
 * up to 20 rows from the stub server over exactly two successful requests, and that tapping a row
 * opens the profile or the event screen. Each test seeds the server store first and records the
 * log size just before launch, so only the requests the screen makes are counted. Events are
 * removed in finally so later tests start without them.
 */
package com.mellatro.academia.events

import com.mellatro.academia.AppTestBase
import com.mellatro.academia.R
import com.mellatro.academia.appKodein
import com.mellatro.academia.await
import com.mellatro.academia.signUp

import android.content.Intent
import com.mellatro.academia.ui.event.EventActivity
import com.mellatro.academia.ui.eventlist.participated.ParticipatedEventListActivity
import com.mellatro.academia.ui.participantslist.ParticipantsListActivity
import com.mellatro.academia.ui.profile.ProfileActivity
import com.mellatro.academia.util.user.AcademiaUserManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.kodein.di.generic.instance
import org.robolectric.RuntimeEnvironment
import stubserver.App
import stubserver.uuid

@Config(qualifiers = "h4000dp")
class ParticipantsTest : AppTestBase() {

    @Test
    fun participantsListLoadsMoreAndTapOpensTheProfile() {
        member()
        addEvent(395, capacity = 30)
        try {
            // Twenty users with last names P1 to P20, each holding a RESERVED application for
            // event 395.
            val people = (1..20).map { server.store.newUser().also { u -> u.prof["lastName"] = "P$it" } }
            with(server.store) { people.forEach { apps += App(next(), 395, 3950, it.id, "RESERVED", uuid(), now()) } }
            val mark = server.log.size
            val a = launch(ParticipantsListActivity::class.java,
                Intent(RuntimeEnvironment.getApplication(), ParticipantsListActivity::class.java).putExtra("event", event(395)))
            // scrollAll runs on every poll, so the list keeps asking for more until all 20 rows
            // exist.
            waitFor { scrollAll(a); rowCount(a) == 20 }
            // The test expects two requests: the first page at launch and one load-more.
            assertEquals(2, server.log.drop(mark).count { it == "GET /v1/events/395/participants 200" })
            // Back to the top so the P1 row is a laid-out child again, since RecyclerView holds no
            // child views for rows scrolled well off screen.
            a.window.decorView.find<androidx.recyclerview.widget.RecyclerView>()!!.scrollToPosition(0); settle()
            a.clickText("P1")
            val p = follow(a)
            assertTrue(p is ProfileActivity)
        } finally { dropEvent(395) }
    }

    @Test
    fun participatedEventsLoadMoreAndTapOpensTheEvent() {
        val me = member()
        val manager: AcademiaUserManager by appKodein.instance()
        val ids = (340L..359L).onEach { id ->
            addEvent(id, start = -40, close = -50)
            with(server.store) { apps += App(next(), id, id * 10, me.uid, "RESERVED", uuid(), now()) }
        }
        try {
            val mark = server.log.size
            val a = launch(ParticipatedEventListActivity::class.java,
                Intent(RuntimeEnvironment.getApplication(), ParticipatedEventListActivity::class.java).putExtra("user", manager.self))
            // The list has one row besides the 20 events.
            waitFor { scrollAll(a); rowCount(a) == 1 + 20 }
            assertEquals(2, server.log.drop(mark).count { it == "GET /v1/users/${me.uid}/events/participated 200" })
            a.window.decorView.find<androidx.recyclerview.widget.RecyclerView>()!!.scrollToPosition(0); settle()
            a.clickText("Event 340")
            assertTrue(follow(a) is EventActivity)
        } finally { ids.forEach { dropEvent(it) } }
    }
}
