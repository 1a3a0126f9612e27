/*
 * Holds a topic id, a display name and an enabled flag, each of which may be null.
 */
package com.mellatro.academia.io.http.dto

data class PushNotificationTopicDto(
        val id: Long?,
        val displayName: String?,
        val enabled: Boolean?
)
