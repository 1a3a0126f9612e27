/*
 * Groups owned, reserved, scheduled and archived event sections with a banner list; every part is
 * nullable.
 */
package com.mellatro.academia.io.http.dto

data class EventSummaryDto(
    val owned: EventSummarySectionDto?,
    val reserved: EventSummarySectionDto?,
    val scheduled: EventSummarySectionDto?,
    val archived: EventSummarySectionDto?,
    val banners: List<BannerDto>?
)
