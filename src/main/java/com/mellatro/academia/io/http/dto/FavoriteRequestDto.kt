/*
 * Requests a favorite by content id; the type here is a plain String.
 */
package com.mellatro.academia.io.http.dto

data class FavoriteRequestDto(
    val type: String,
    val contentId: Long
)
