/*
 * Notification record whose fields are all nullable, so readers must handle any missing value.
 */
package com.mellatro.academia.io.http.dto

import org.threeten.bp.ZonedDateTime

data class NotificationDto(
        val icon: String?,
        val message: String?,
        val url: String?,
        val notifiedAt: ZonedDateTime?,
        val read: Boolean?
)
