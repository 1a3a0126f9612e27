/*
 * Purchase tracking record, tagged PURCHASE_EVENT, built by the companion factory from an event,
 * its application form and its confirmation.
 */
package com.mellatro.academia.util.tracking.log

import com.mellatro.academia.model.Event
import com.mellatro.academia.model.EventApplicationConfirmation
import com.mellatro.academia.model.EventApplicationForm
import com.mellatro.academia.params.EventApplicationFormType
import com.mellatro.academia.util.tracking.Tracker
import java.util.Locale

data class PurchaseEvent(
  val id: Long,
  val event: String,
  val type: String,
  val ticket: Long,
  val amount: Long
) : Log(Tracker.PURCHASE_EVENT.keyName) {
  companion object {
    /**
     * Missing values never throw: id, ticket and amount fall back to 0 and the title to empty. A
     * null form type counts as IMMEDIATE, giving "immediate". Locale.US keeps the lowercasing free
     * of locale rules such as Turkish dotless i.
     */
    fun from(event: Event, form: EventApplicationForm, confirmation: EventApplicationConfirmation): PurchaseEvent {

      return PurchaseEvent(
        id = form.id ?: 0L,
        event = event.title ?: "",
        type = (form.type ?: EventApplicationFormType.IMMEDIATE).name.lowercase(Locale.US),
        ticket = confirmation.invoice?.tickets?.consume ?: 0L,
        amount = confirmation.invoice?.purchaseAmount?.amount ?: 0L
      )
    }
  }
}
