/*
 * Links an owner record id to its user; both may be null.
 */
package com.mellatro.academia.io.http.dto

data class EventOwnerDto(
    val id: Long?,
    val user: UserDto?
)
