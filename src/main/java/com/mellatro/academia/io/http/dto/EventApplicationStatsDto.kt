/*
 * Holds nullable capacity, applicant, remaining, waiting and participant counts as one immutable
 * value.
 */
package com.mellatro.academia.io.http.dto

data class EventApplicationStatsDto(
    val capacity: Int?,
    val applicants: Int?,
    val remainings: Int?,
    val waitings: Int?,
    val participants: Int?
)
