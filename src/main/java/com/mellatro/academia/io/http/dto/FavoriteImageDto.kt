/*
 * Pairs an image's type string with its URL, both non-null.
 */
package com.mellatro.academia.io.http.dto

data class FavoriteImageDto(
    val type: String,
    val url: String
)
