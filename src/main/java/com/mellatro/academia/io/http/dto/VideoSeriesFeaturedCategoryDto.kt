/*
 * Groups a featured category's id, title and description with its video series.
 */
package com.mellatro.academia.io.http.dto

data class VideoSeriesFeaturedCategoryDto(
    val id: Long,
    val title: String,
    val description: String,
    val videoSeries: List<VideoSeriesDto>
)
