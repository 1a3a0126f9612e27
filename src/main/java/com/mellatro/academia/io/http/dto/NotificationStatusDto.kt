/*
 * Holds just one non-null count of unread notifications.
 */
package com.mellatro.academia.io.http.dto

data class NotificationStatusDto(
        val unreadCount: Int
)
