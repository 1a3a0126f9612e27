/*
 * Pairs a required image type string with its URL.
 */
package com.mellatro.academia.io.http.dto

data class ProfessorImageDto(
        val type: String,
        val url: String
)
