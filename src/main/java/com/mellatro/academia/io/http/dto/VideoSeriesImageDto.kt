/*
 * Pairs an image's id and type with its URL.
 */
package com.mellatro.academia.io.http.dto

import com.mellatro.academia.params.VideoImageType

data class VideoSeriesImageDto(
    val id: Long,
    val type: VideoImageType,
    val url: String
)
