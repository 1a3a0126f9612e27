/*
 * Holds one video's data as exchanged over HTTP, nesting speaker, URL, image and free-viewing
 * objects; most fields are nullable, so readers must handle absence.
 */
package com.mellatro.academia.io.http.dto

import com.mellatro.academia.params.VideoScope
import com.mellatro.academia.params.ViewingStateType
import java.math.BigDecimal
import org.threeten.bp.ZonedDateTime

/**
 * When a Kotlin caller omits them, duration becomes 0, scope MEMBER, progress zero and viewing
 * UNKNOWN.
 */
data class VideoDto(
    val id: Long,
    val title: String?,
    val subTitle: String?,
    val description: String?,
    val speakers: List<UserDto>?,
    val urls: VideoUrlDto?,
    val images: List<VideoImageDto>?,
    val publishedAt: ZonedDateTime?,
    val duration: Long = 0,
    val eventDate: ZonedDateTime?,
    val scope: VideoScope = VideoScope.MEMBER,
    val progress: BigDecimal = BigDecimal.ZERO,
    val viewing: ViewingStateType = ViewingStateType.UNKNOWN,
    val version: Long?,
    val encrypted: Boolean?,
    val episodeNumber: Int?,
    val freeViewing: VideoFreeViewingDto?
)
