/*
 * Pick outcome with a success flag per network; only the share URL is optional, defaulting to
 * null.
 */
package com.mellatro.academia.io.http.dto

data class PickResultDto(
    val news: Long,
    val twitterSuccess: Boolean,
    val facebookSuccess: Boolean,
    val linkedInSuccess: Boolean,
    val encourage: String,
    val urlForShare: String? = null
)
