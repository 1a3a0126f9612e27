/*
 * Checks the event lists: the normal list puts the member's reservation above the scheduled events
 * and opens an event on tap, the archived list loads a second page as it is scrolled, and the
 * member's own list, reached through the tickets deep link, shows reserved and participated
 * sections or an empty row. Events and applications are added to server.store per test and removed
 * in finally blocks. Request counts come from server.log, sliced from a mark taken before the
 * screen opens.
 */
package com.mellatro.academia.events

import com.mellatro.academia.AppTestBase
import com.mellatro.academia.R
import com.mellatro.academia.appKodein
import com.mellatro.academia.await
import com.mellatro.academia.signUp

import android.content.Intent
import android.net.Uri
import android.widget.Button
import androidx.fragment.app.FragmentActivity
import com.mellatro.academia.extension.UriParams
import com.mellatro.academia.extension.goto_
import com.mellatro.academia.ui.event.EventActivity
import com.mellatro.academia.ui.eventlist.EventListActivity
import com.mellatro.academia.ui.eventlist.MyEventListActivity
import com.mellatro.academia.ui.eventlist.data.EventListType
import com.mellatro.academia.ui.ticket.TicketActivity
import com.trello.rxlifecycle3.components.support.RxFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.kodein.di.generic.instance
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.App
import stubserver.uuid

@Config(qualifiers = "h4000dp")
class EventListTest : AppTestBase() {

    /**
     * The list kind reaches EventListActivity as the "type" extra.
     */
    private fun intent(type: EventListType) = Intent(RuntimeEnvironment.getApplication(), EventListActivity::class.java).putExtra("type", type)

    @Test
    fun reservedThenScheduledAndTapOpensTheEvent() {
        member()
        addEvent(381)
        try {
            apply(381)
            val a = launch(EventListActivity::class.java, intent(EventListType.NORMAL))
            // More than three rows means the reserved header, the reserved event, the scheduled
            // header and at least one scheduled event are present.
            waitFor { rowCount(a) > 3 }
            val rows = rowTexts(a)
            // at returns the index of the first row whose texts contain the given text, or -1 when
            // none does.
            fun at(text: String) = rows.indexOfFirst { text in it }
            // The expected order is reserved header at 0, Event 381 at 1 and scheduled header at
            // 2; rows.toString() is the failure message, so a mismatch prints every row.
            assertEquals(rows.toString(), listOf(0, 1, 2), listOf(at(a.getString(R.string.reservedEventTitle)), at("Event 381"), at(a.getString(R.string.scheduledEventTitle))))
            // The store's scheduled events must follow in store order from row 3.
            server.store.scheduled().forEachIndexed { k, e -> assertTrue(rows.toString(), e["title"] in rows[3 + k]) }
            // the status badges: this user's reservation, a lottery, an open event with seats
            fun badge(row: Int, label: Int) = assertTrue(rows.toString(), a.getString(label) in rows[row])
            badge(1, R.string.event_reserved)
            // Row indices are the event's position in the store's scheduled list plus the three
            // rows above it.
            badge(3 + server.store.scheduled().indexOfFirst { it["id"] == 302L }, R.string.event_lottery)
            badge(3 + server.store.scheduled().indexOfFirst { it["id"] == 304L }, R.string.event_capacity_available)
            clickRow(a, "Event 381")
            val e = follow(a)
            assertTrue(e is EventActivity)
            assertTrue(e.texts().contains("Event 381"))
        } finally { dropEvent(381) }
    }

    @Test
    fun archivedListLoadsMorePages() {
        member()
        // Twenty past events 360 to 379 start 40 to 59 days ago, one day earlier per id, all
        // closed 50 days ago; onEach returns the range for cleanup.
        val ids = (360L..379L).onEach { addEvent(it, start = -40 - it + 360, close = -50) }
        try {
            // Only log entries after this mark count, so requests from earlier set-up are ignored.
            val mark = server.log.size
            val a = launch(EventListActivity::class.java, intent(EventListType.ARCHIVED))
            // scrollAll runs on every poll, pulling further pages until the rows equal the
            // archived events plus one.
            waitFor { scrollAll(a); rowCount(a) == 1 + server.store.archived().size }
            // Exactly two archived requests show the list loaded one further page and no more.
            assertEquals(2, server.log.drop(mark).count { it == "GET /v1/events/archived 200" })
        } finally { ids.forEach { dropEvent(it) } }
    }

    @Test
    fun myEventsFromTheTicketLinkShowReservedAndParticipatedWithTheTicketButton() {
        val me = member()
        addEvent(382)
        try {
            apply(382)
            // A second RESERVED application puts the member on event 303, which EventTest expects
            // to be past, and so in the participated section.
            with(server.store) { apps += App(next(), 303, 3031, me.uid, "RESERVED", uuid(), now()) }
            val (host, f) = hostFragment()
            val params: UriParams by appKodein.instance()
            // The tickets deep link is routed from a bare fragment, as an app screen would route
            // it.
            Uri.parse("np-academia://events/tickets").goto_(params, f)
            val a = follow(host)
            assertTrue(a is MyEventListActivity)
            // Four rows: the reserved header, Event 382, the participated header and the
            // participated event.
            waitFor { rowCount(a) == 4 }
            val t = a.texts()
            assertTrue(t.containsAll(listOf(a.getString(R.string.myReservedEventTitle), "Event 382", a.getString(R.string.myParticipatedEventTitle))))
            a.findViewById<Button>(R.id.showTicketButton).performClick()
            assertTrue(follow(a) is TicketActivity)
        } finally {
            // dropEvent(382) does not clear the member's application on 303, so it is removed
            // here.
            dropEvent(382); server.store.apps.removeIf { it.event == 303L && it.user == me.uid }
        }
    }

    @Test
    fun myEventsWithoutAnyEventSayNoEvents() {
        member()
        val a = launch(MyEventListActivity::class.java)
        settle { a.texts().contains(a.getString(R.string.eventEmpty)) }
        // With no events the list holds a single row carrying the empty message.
        assertEquals(1, rowCount(a))
    }
}
