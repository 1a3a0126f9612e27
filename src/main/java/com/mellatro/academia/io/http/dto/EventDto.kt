/*
 * Holds one event as a data class, nesting the other event DTOs for location, application and
 * stats, forms, speakers, owners, images and participants, plus discussion and comment counts and
 * a version number.
 */
package com.mellatro.academia.io.http.dto

import com.mellatro.academia.params.EventStatusType
import org.threeten.bp.LocalDateTime

/**
 * Every property is nullable, so any reader must handle each field being absent; startDate and
 * endDate are threeten LocalDateTime values that carry no time zone.
 */
data class EventDto(
    val id: Long?,
    val status: EventStatusType?,
    val title: String?,
    val description: String?,
    val address: String?,
    val venue: String?,
    val latLng: LatLngDto?,
    val startDate: LocalDateTime?,
    val endDate: LocalDateTime?,
    val application: EventApplicationDto?,
    val applicationStats: EventApplicationStatsDto?,
    val labelName: String?,
    val label: String?,
    val forms: List<EventApplicationFormDto>?,
    val speakers: List<EventSpeakerDto>?,
    val owners: List<EventOwnerDto>?,
    val images: List<EventImageDto>?,
    val participants: List<UserDto>?,
    val discussionCount: Int?,
    val commentCount: Int?,
    val version: Long?
)
