/*
 * Pairs a topic id with an enabled flag, and either one may be null.
 */
package com.mellatro.academia.io.http.dto

data class PushNotificationTopicUpdateRequestDto(
        val id: Long?,
        val enabled: Boolean?
)
