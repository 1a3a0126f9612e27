/*
 * Bundles a UserDto with a list of events and two separate VideoSeriesDto lists.
 */
package com.mellatro.academia.io.http.dto

data class ProfessorSummaryDto(
        val professor: UserDto,
        val events: List<EventDto>,
        val moocSeries: List<VideoSeriesDto>,
        val eventSeries: List<VideoSeriesDto>
)
