/*
 * Holds a nullable numeric id and role string, either of which may be absent.
 */
package com.mellatro.academia.io.http.dto

data class AuthUserDto(
    val id: Long?,
    val role: String?
)
