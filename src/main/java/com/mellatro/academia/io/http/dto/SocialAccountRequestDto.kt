/*
 * Holds a type, a token and a tokenSecret string, each of which may be null.
 */
package com.mellatro.academia.io.http.dto

data class SocialAccountRequestDto(
        val type: String?,
        val token: String?,
        val tokenSecret: String?
)
