/*
 * Describes a video's free-viewing window through an id, a begin value and a duration.
 */
package com.mellatro.academia.io.http.dto

data class VideoFreeViewingDto(
    val id: Long,
    val begin: Long,
    val duration: Long
)
