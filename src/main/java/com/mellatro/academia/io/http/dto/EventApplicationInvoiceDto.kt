/*
 * Pairs the ticket breakdown with a purchase amount; either one may be null.
 */
package com.mellatro.academia.io.http.dto

data class EventApplicationInvoiceDto(
    val tickets: EventApplicationInvoiceDetailsDto?,
    val purchaseAmount: PriceDto?
)
