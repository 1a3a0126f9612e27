/*
 * Wraps a single nullable token string, so callers must handle its absence.
 */
package com.mellatro.academia.io.http.dto

data class AcademiaTokenDto(
    val token: String?
)
