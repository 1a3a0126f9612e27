/*
 * Has the same single non-null title field as EventDiscussionRequestDto, but is a separate type.
 */
package com.mellatro.academia.io.http.dto

data class EventDiscussionTitleRequestDto(
    val title: String
)
