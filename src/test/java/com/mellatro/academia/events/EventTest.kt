/*
 * Checks the event detail screen: rows for speakers, participants, the participant list, the
 * calendar, the map and share each start the expected intent; links in the description open in the
 * app or outside it; and the footer buttons and counts follow the application status, capacity,
 * deadline and lottery type. Starts are read from the application's shadow in click order. Events
 * 301 to 303 are used as the store holds them, while 396 and 397 are added and dropped within the
 * footer test.
 */
package com.mellatro.academia.events

import com.mellatro.academia.AppTestBase
import com.mellatro.academia.R
import com.mellatro.academia.appKodein
import com.mellatro.academia.await
import com.mellatro.academia.signUp

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.Button
import android.widget.TextView
import com.mellatro.academia.ui.event.EventActivity
import com.mellatro.academia.ui.participantslist.ParticipantsListActivity
import com.mellatro.academia.ui.professor.ProfessorActivity
import com.mellatro.academia.ui.profile.ProfileActivity
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import stubserver.App
import stubserver.uuid
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@Config(qualifiers = "h4000dp")
class EventTest : AppTestBase() {

    @Test
    fun detailOpensProfilesMapCalendarShareAndLinks() {
        member()
        val a = openEvent(301)
        val started = shadowOf(RuntimeEnvironment.getApplication())
        // The row for user 103 starts ProfessorActivity, and the row for user 201 starts
        // ProfileActivity.
        clickRow(a, server.store.user(103)!!.name)
        assertEquals(ProfessorActivity::class.java.name, started.nextStartedActivity.component!!.className)
        clickRow(a, server.store.user(201)!!.name)
        assertEquals(ProfileActivity::class.java.name, started.nextStartedActivity.component!!.className)
        findInList(a, R.id.seeMoreContainer).performClick()
        assertEquals(ParticipantsListActivity::class.java.name, started.nextStartedActivity.component!!.className)

        findInList(a, R.id.addCalendarContainer).performClick()
        // The calendar intent is ACTION_EDIT, carrying the event title in the "title" extra.
        started.nextStartedActivity.let { assertEquals(Intent.ACTION_EDIT, it.action); assertEquals(event(301).title, it.getStringExtra("title")) }
        // The expected map intent is built with the same method the screen uses, from the event's
        // coordinates and address.
        val map = event(301).latLng!!.getMapIntent(event(301).address)
        val maps = android.content.ComponentName("com.google.android.apps.maps", "Maps")
        shadowOf(a.packageManager).addActivityIfNotPresent(maps)
        // Registering an activity for geo ACTION_VIEW intents gives the map button's intent
        // something in the package manager to resolve to.
        shadowOf(a.packageManager).addIntentFilterForActivity(maps, android.content.IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("geo"); addCategory(Intent.CATEGORY_DEFAULT) })
        findInList(a, R.id.mapBtn).performClick()
        assertEquals(map.data, started.nextStartedActivity.data)
        a.findViewById<android.widget.ImageView>(R.id.rightIcon).performClick()
        started.nextStartedActivity.let {
            // A chooser wraps the send intent in EXTRA_INTENT; a direct send is used as it is.
            val send = it.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: it
            assertEquals(Intent.ACTION_SEND, send.action)
            assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains(event(301).title!!))
        }
    }

    @Test
    fun descriptionLinksOpenInTheAppOrOutside() {
        member()
        // The description holds two links: one to event 302 on a host the app opens itself, and
        // one to another host.
        val e = event(301).copy(description = "See https://mediasite.example/academia/events/302 and https://other.example/page")
        val a = launch(EventActivity::class.java, Intent(RuntimeEnvironment.getApplication(), EventActivity::class.java).putExtra("event", e))
        val text = findInList(a, R.id.contentsText)
        // body is the first TextView at or under the row view, since find returns the view itself
        // when it is already a TextView.
        val body = text.find<TextView>()!!.let { t -> (text as? TextView ?: t) }
        // Sorting by span start makes spans[0] the first link in the text.
        val spans = (body.text as Spanned).let { sp -> sp.getSpans(0, sp.length, ClickableSpan::class.java).sortedBy { sp.getSpanStart(it) } }
        assertEquals(2, spans.size)
        val started = shadowOf(RuntimeEnvironment.getApplication())
        spans[0].onClick(body)
        // The in-app link's start is awaited because it does not arrive synchronously with the
        // click.
        waitFor { started.peekNextStartedActivity() != null }
        started.nextStartedActivity.let {
            assertEquals(EventActivity::class.java.name, it.component!!.className)
            assertEquals(302L, it.getParcelableExtra<com.mellatro.academia.model.Event>("event")!!.id)
        }
        spans[1].onClick(body)
        // The outside link becomes a plain ACTION_VIEW with the address as its data.
        started.nextStartedActivity.let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals("https://other.example/page", it.dataString) }
    }

    @Test
    fun footerFollowsApplicationStatusCapacityAndDates() {
        member()
        // Event 396 has one seat; event 397's application closed yesterday.
        addEvent(396, capacity = 1); addEvent(397, close = -1)
        try {
            val open = openEvent(396)
            // The default time 19:00 plus 2 hours renders as the range 19:00〜21:00.
            assertTrue(open.texts().contains("19:00〜21:00"))
            assertEquals(open.getString(R.string.do_application), open.findViewById<Button>(R.id.eventApplicationButton).text)
            assertEquals(open.getString(R.string.capacity_only, 1), open.findViewById<TextView>(R.id.capacity).text)

            // Once user 201 reserves the only seat, the footer switches to joining the waiting
            // list, showing a waiting count of 0 and the application count.
            with(server.store) { apps += App(next(), 396, 3960, 201, "RESERVED", uuid(), now()) }
            val full = openEvent(396)
            assertEquals(full.getString(R.string.waiting_list_apply), full.findViewById<Button>(R.id.eventApplicationButton).text)
            assertEquals(full.getString(R.string.waiting_list_count, 0), full.findViewById<TextView>(R.id.waitingListText).text)
            assertEquals(View.VISIBLE, full.findViewById<TextView>(R.id.applicationCount).visibility)

            val closed = openEvent(397)
            closed.findViewById<Button>(R.id.showTicketButton).let {
                // Past the deadline, the ticket button shows the deadline text, disabled, and the
                // apply button is gone.
                assertEquals(closed.getString(R.string.application_deadline), it.text); assertFalse(it.isEnabled)
            }
            assertEquals(View.GONE, closed.findViewById<Button>(R.id.eventApplicationButton).visibility)

            val lottery = openEvent(302)
            assertEquals(lottery.getString(R.string.do_lottery), lottery.findViewById<Button>(R.id.eventApplicationButton).text)
            assertEquals(View.VISIBLE, lottery.findViewById<TextView>(R.id.waitingListText).visibility)

            // Event 303 hides both footer buttons.
            val archived = openEvent(303)
            assertEquals(View.GONE, archived.findViewById<Button>(R.id.eventApplicationButton).visibility)
            assertEquals(View.GONE, archived.findViewById<Button>(R.id.showTicketButton).visibility)
        } finally { dropEvent(396); dropEvent(397) }
    }
}
