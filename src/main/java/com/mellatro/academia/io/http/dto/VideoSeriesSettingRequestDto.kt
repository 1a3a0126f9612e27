/*
 * Wraps one autoplay flag, the same field as the setting DTO.
 */
package com.mellatro.academia.io.http.dto

data class VideoSeriesSettingRequestDto(
    val autoPlay: Boolean
)
