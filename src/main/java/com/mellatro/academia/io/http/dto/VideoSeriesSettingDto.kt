/*
 * Holds a single setting flag: whether autoplay is enabled.
 */
package com.mellatro.academia.io.http.dto

data class VideoSeriesSettingDto(
    val autoPlay: Boolean
)
