/*
 * Wraps a single symbol string, which, unlike the nearby reaction types, cannot be null.
 */
package com.mellatro.academia.io.http.dto

data class ReactionRequestDto(
    val symbol: String
)
