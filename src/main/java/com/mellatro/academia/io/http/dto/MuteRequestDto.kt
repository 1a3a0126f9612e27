/*
 * Carries the single user id that a mute request targets.
 */
package com.mellatro.academia.io.http.dto

data class MuteRequestDto(
    val userId: Long
)
