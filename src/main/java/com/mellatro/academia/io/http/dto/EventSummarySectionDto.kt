/*
 * Holds one section's events and a separate totalCount that nothing here ties to the list size.
 */
package com.mellatro.academia.io.http.dto

data class EventSummarySectionDto(
    val totalCount: Int?,
    val events: List<EventDto>?
)
