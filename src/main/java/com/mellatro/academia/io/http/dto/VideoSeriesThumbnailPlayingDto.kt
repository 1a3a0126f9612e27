package com.mellatro.academia.io.http.dto

/**
 * The part of a video played as the series thumbnail.
 */
data class VideoSeriesThumbnailPlayingDto(
    val id: Long,
    val videoId: Long,
    val beginSec: Long,
    val duration: Long
)
