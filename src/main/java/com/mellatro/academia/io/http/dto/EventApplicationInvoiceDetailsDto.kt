/*
 * Groups three nullable Long ticket counts, used as the tickets part of an invoice.
 */
package com.mellatro.academia.io.http.dto

data class EventApplicationInvoiceDetailsDto(
    val held: Long?,
    val consume: Long?,
    val purchase: Long?
)
