/*
 * Pairs a nullable symbol string with a nullable URL string.
 */
package com.mellatro.academia.io.http.dto

data class ReactionIconDto(
        val symbol: String?,
        val url: String?
)
