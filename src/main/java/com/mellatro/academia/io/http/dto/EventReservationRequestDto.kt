/*
 * Carries a single token, the only non-nullable field among these event types.
 */
package com.mellatro.academia.io.http.dto

data class EventReservationRequestDto(
    val token: String
)
