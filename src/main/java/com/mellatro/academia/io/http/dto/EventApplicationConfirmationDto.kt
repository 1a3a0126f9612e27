/*
 * Groups id, invoice, policy text, a zone-less cancellation due date and token, each nullable.
 */
package com.mellatro.academia.io.http.dto

import org.threeten.bp.LocalDateTime

data class EventApplicationConfirmationDto(
    val id: Long?,
    val invoice: EventApplicationInvoiceDto?,
    val policy: String?,
    val cancellationDueDate: LocalDateTime?,
    val token: String?
)
