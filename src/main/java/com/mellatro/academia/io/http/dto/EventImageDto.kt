/*
 * Describes one event image by id, type string and url, each nullable.
 */
package com.mellatro.academia.io.http.dto

data class EventImageDto(
    val id: Long?,
    val type: String?,
    val url: String?
)
