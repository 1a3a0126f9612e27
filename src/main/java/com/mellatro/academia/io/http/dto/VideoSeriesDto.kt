/*
 * Carries one video series with its speakers, images, documents and videos as nested DTOs, plus
 * counts, playback progress, favorite flag and version.
 */
package com.mellatro.academia.io.http.dto

import com.mellatro.academia.params.VideoSeriesType
import org.threeten.bp.ZonedDateTime
import java.math.BigDecimal

/**
 * Only lastPlayedVideoId, thumbnailPlaying and publishedAt are nullable; every other field must be
 * present.
 */
data class VideoSeriesDto(
    val id: Long,
    val type: VideoSeriesType,
    val title: String,
    val description: String,
    val vision: String,
    val substances: String,
    val speakers: List<UserDto>,
    val duration: Long,
    val images: List<VideoSeriesImageDto>,
    val documents: List<VideoSeriesDocumentDto>,
    val videos: List<VideoDto>,
    val videoTotalCount: Int,
    val lastPlayedVideoId: Long?,
    val progress: BigDecimal,
    val version: Long,
    val favorite: Boolean,
    val thumbnailPlaying: VideoSeriesThumbnailPlayingDto?,
    val publishedAt: ZonedDateTime?
)
