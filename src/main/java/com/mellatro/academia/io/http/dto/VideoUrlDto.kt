package com.mellatro.academia.io.http.dto

/**
 * HLS URLs per quality; any of them may be absent.
 */
data class VideoUrlDto(
    val default: String?,
    val high: String?,
    val low: String?,
    val sound: String?
)
