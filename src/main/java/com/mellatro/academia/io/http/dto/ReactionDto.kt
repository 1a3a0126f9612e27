/*
 * Holds a symbol, a count and a reacted flag, all of them nullable.
 */
package com.mellatro.academia.io.http.dto

data class ReactionDto(
    val symbol: String?,
    val count: Int?,
    val reacted: Boolean?
)
