/*
 * Holds a single token string, which may be null.
 */
package com.mellatro.academia.io.http.dto

data class FirebaseSettingsDto(
    val token: String?
)
