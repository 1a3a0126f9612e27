/*
 * Wraps one required Boolean pin flag, which is non-null, unlike the application classes' fields.
 */
package com.mellatro.academia.io.http.dto

data class EventDiscussionPinRequestDto(
    val pin: Boolean
)
