/*
 * Holds a nullable id, with its type and status kept as plain nullable strings.
 */
package com.mellatro.academia.io.http.dto

data class SocialAccountDto(
        val id: Long?,
        val type: String?,
        val status: String?
)
