/*
 * Pairs a connection id with a user; either one may be null.
 */
package com.mellatro.academia.io.http.dto

data class UserConnectionDto(
    val id: Long?,
    val user: UserDto?
)
