/*
 * Carries one required read timestamp, using the ThreeTen backport date type.
 */
package com.mellatro.academia.io.http.dto

import org.threeten.bp.ZonedDateTime

data class NotificationStatusUpdateRequestDto(
        val readAt: ZonedDateTime
)
