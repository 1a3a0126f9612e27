/*
 * Describes one image by id, type and URL, with every field nullable.
 */
package com.mellatro.academia.io.http.dto

data class LiveRoomImageDto(
    val id: Long?,
    val type: String?,
    val url: String?
)
