/*
 * Drives the apply and cancel flows of an event through their confirmation and result screens, and
 * checks that full and lottery events put the application on a waiting status. Each test adds its
 * own event to server.store with addEvent and removes it with dropEvent in a finally block, so the
 * shared store is left unchanged for the next test. Application states are read straight from the
 * store with appStatus, while screen states come from the activities that follow starts.
 */
package com.mellatro.academia.events

import com.mellatro.academia.AppTestBase
import com.mellatro.academia.R
import com.mellatro.academia.appKodein
import com.mellatro.academia.await
import com.mellatro.academia.signUp

import android.view.View
import android.widget.Button
import android.widget.TextView
import com.mellatro.academia.ui.eventapplication.EventApplyActivity
import com.mellatro.academia.ui.eventapplication.EventApplyResultActivity
import com.mellatro.academia.ui.eventcancellation.EventCancelActivity
import com.mellatro.academia.ui.eventcancellation.EventCancelResultActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import stubserver.App
import stubserver.uuid
import org.robolectric.Shadows.shadowOf

/**
 * The 4000dp-high screen lets the event and result lists lay out many rows without scrolling.
 */
@Config(qualifiers = "h4000dp")
class EventApplicationTest : AppTestBase() {

    private fun footer(a: android.app.Activity) = a.findViewById<Button>(R.id.eventApplicationButton)

    @Test
    fun applyShowsTheConfirmationCommitsAndTheEventShowsApplied() {
        // member signs up, sets the stored role to MEMBER and refreshes the app's auth user before
        // any screen opens.
        val me = member()
        // Defaults give one IMMEDIATE form with id 3910, capacity 5, closing in 20 days, for an
        // event 30 days ahead.
        addEvent(391)
        try {
            val e = openEvent(391)
            assertEquals(e.getString(R.string.do_application), footer(e).text)
            footer(e).performClick()
            val apply = follow(e)
            assertTrue(apply is EventApplyActivity)
            // Three rows mean the confirmation has loaded, and opening it has already created an
            // application in CONFIRM state.
            waitFor { rowCount(apply) == 3 }
            assertEquals("CONFIRM", appStatus(391, me))
            apply.findViewById<Button>(R.id.agreementButton).performClick()
            // The commit is asynchronous, so the test waits until the result screen has been
            // requested before checking the store.
            waitFor { shadowOf(apply).peekNextStartedActivity() != null }
            val result = follow(apply)
            assertTrue(result is EventApplyResultActivity)
            assertEquals("RESERVED", appStatus(391, me))
            // settle lets the looper clock run until the result list shows the event's title.
            settle { rowTexts(result).flatten().contains("Event 391") }
            // openEvent fetches the event again, so the footer reflects the new reservation:
            // ticket button shown, apply button gone.
            val again = openEvent(391)
            assertEquals(View.VISIBLE, again.findViewById<Button>(R.id.showTicketButton).visibility)
            assertEquals(View.GONE, footer(again).visibility)
        } finally { dropEvent(391) }
    }

    @Test
    fun cancelShowsTheResultAndTheEventShowsNotApplied() {
        val me = member()
        addEvent(392)
        try {
            // apply reserves through the facade's begin and commit, so the screen opens on an
            // event already applied for.
            apply(392)
            val e = openEvent(392)
            // findInList scrolls the list until the row with this container is laid out; clicking
            // it asks for the cancellation screen.
            findInList(e, R.id.textWithArrowContainer).performClick()
            val cancel = follow(e)
            assertTrue(cancel is EventCancelActivity)
            cancel.findViewById<Button>(R.id.agreementButton).performClick()
            waitFor { shadowOf(cancel).peekNextStartedActivity() != null }
            assertEquals("CANCELLED", appStatus(392, me))
            val result = follow(cancel)
            assertTrue(result is EventCancelResultActivity)
            settle { rowTexts(result).flatten().contains("Event 392") }
            val again = openEvent(392)
            // After cancelling, the event again offers the plain apply label.
            assertEquals(again.getString(R.string.do_application), footer(again).text)
        } finally { dropEvent(392) }
    }

    @Test
    fun fullCapacityAndLotteryApplicationsWait() {
        val me = member()
        // Event 398 has one seat; event 399 is a lottery.
        addEvent(398, capacity = 1); addEvent(399, type = "LOTTERY")
        try {
            // A RESERVED application by user 201 on form 3980 takes 398's only seat before the
            // member applies.
            with(server.store) { apps += App(next(), 398, 3980, 201, "RESERVED", uuid(), now()) }
            // Each event is paired with the label its confirmation button must show: waiting for
            // the full event, lottery for the lottery.
            listOf(398L to R.string.event_apply_button_waiting, 399L to R.string.event_apply_button_lottery).forEach { (id, button) ->
                val e = openEvent(id)
                footer(e).performClick()
                val apply = follow(e)
                waitFor { rowCount(apply) == 3 }
                assertEquals(apply.getString(button), apply.findViewById<Button>(R.id.agreementButton).text)
                apply.findViewById<Button>(R.id.agreementButton).performClick()
                waitFor { shadowOf(apply).peekNextStartedActivity() != null }
                // Both applications land as WAITING rather than RESERVED.
                assertEquals("WAITING", appStatus(id, me))
                assertTrue(follow(apply) is EventApplyResultActivity)
            }
            openEvent(398).findViewById<Button>(R.id.showTicketButton).let {
                // The member's application is the only WAITING one on 398; the disabled ticket
                // button shows the waiting text formatted with "1".
                assertEquals(it.context.getString(R.string.waiting_list_info, "1"), it.text); assertFalse(it.isEnabled)
            }
            val lottery = openEvent(399)
            assertEquals(lottery.getString(R.string.waiting_lots), footer(lottery).text)
            assertFalse(footer(lottery).isEnabled)
        } finally { dropEvent(398); dropEvent(399) }
    }
}
