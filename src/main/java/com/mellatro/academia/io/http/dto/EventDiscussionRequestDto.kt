/*
 * Wraps one required, non-null title string as a single-field immutable value.
 */
package com.mellatro.academia.io.http.dto

data class EventDiscussionRequestDto(
    val title: String
)
