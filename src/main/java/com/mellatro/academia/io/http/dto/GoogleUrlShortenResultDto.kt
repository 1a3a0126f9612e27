/*
 * Holds the kind, id and long URL returned as a URL-shortening result.
 */
package com.mellatro.academia.io.http.dto

data class GoogleUrlShortenResultDto(
    val kind: String,
    val id: String,
    val longUrl: String
)
