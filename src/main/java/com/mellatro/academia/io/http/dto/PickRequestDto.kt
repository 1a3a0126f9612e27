/*
 * Pick request where the news id may be absent and all three publish flags default to false, so
 * sharing is opt-in.
 */
package com.mellatro.academia.io.http.dto

data class PickRequestDto(
    val news: Long? = null,
    val userId: Long,
    val url: String,
    val comment: String,
    val publishToTwitter: Boolean = false,
    val publishToFacebook: Boolean = false,
    val publishToLinkedIn: Boolean = false
)
