/*
 * Pairs a speaker's user with a record id and an order value, all nullable.
 */
package com.mellatro.academia.io.http.dto

data class EventSpeakerDto(
    val id: Long?,
    val user: UserDto?,
    val order: Int?
)
