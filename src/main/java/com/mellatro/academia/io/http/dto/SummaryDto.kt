/*
 * Groups banners, professors, events, five video-series lists and featured categories into one
 * payload; the five series lists share one element type and differ only by field name.
 */
package com.mellatro.academia.io.http.dto

data class SummaryDto(
    val banners: List<BannerDto>,
    val professors: List<UserDto>,
    val events: List<EventDto>,
    val moocSeries: List<VideoSeriesDto>,
    val eventSeries: List<VideoSeriesDto>,
    val topicSeries: List<VideoSeriesDto>,
    val trendingSeries: List<VideoSeriesDto>,
    val personalizedSeries: List<VideoSeriesDto>,
    val featuredCategories: List<VideoSeriesFeaturedCategoryDto>
)
