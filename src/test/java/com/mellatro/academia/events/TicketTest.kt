/*
 * Reserves an event, opens it, taps show ticket and checks that the ticket screen loads its QR
 * image from the qrcode endpoint. The second test removes the event and its applications before
 * the tap, so the QR request gets a 404 and the screen offers retry. It then puts both back and
 * checks that retry loads the image.
 */
package com.mellatro.academia.events

import com.mellatro.academia.AppTestBase
import com.mellatro.academia.R
import com.mellatro.academia.appKodein
import com.mellatro.academia.await
import com.mellatro.academia.signUp

import android.view.View
import android.widget.Button
import android.widget.ImageView
import com.mellatro.academia.ui.ticket.TicketActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

@Config(qualifiers = "h4000dp")
class TicketTest : AppTestBase() {

    @Test
    fun reservedEventOpensTheTicketWithItsQrImage() {
        member()
        addEvent(393)
        try {
            apply(393)
            val e = openEvent(393)
            e.findViewById<Button>(R.id.showTicketButton).performClick()
            val t = follow(e)
            assertTrue(t is TicketActivity)
            settle { t.findViewById<ImageView>(R.id.ticketQrCode).drawable != null }
            assertTrue(server.log.any { it.startsWith("GET /v1/events/393/qrcode 200") })
        } finally { dropEvent(393) }
    }

    @Test
    fun failedQrImageOffersARetryThatLoadsIt() {
        member()
        addEvent(394)
        try {
            apply(394)
            val e = openEvent(394)
            // Keeps this event's applications as a new list, so they can be put back after the
            // drop.
            val ticket = server.store.apps.filter { it.event == 394L }
            dropEvent(394)
            e.findViewById<Button>(R.id.showTicketButton).performClick()
            val t = follow(e)
            // Both the 404 and the retry text are awaited, so the failure has reached the screen
            // before the data returns.
            settle { server.log.any { it.startsWith("GET /v1/events/394/qrcode 404") } && t.texts().contains(t.getString(R.string.retry)) }
            addEvent(394); server.store.apps += ticket
            t.clickText(t.getString(R.string.retry)); settle()
            settle { t.findViewById<ImageView>(R.id.ticketQrCode).drawable != null }
            assertTrue(server.log.any { it.startsWith("GET /v1/events/394/qrcode 200") })
        } finally { dropEvent(394) }
    }
}
