/*
 * Holds one video image's id, type label and URL, none nullable.
 */
package com.mellatro.academia.io.http.dto

class VideoImageDto(
    val id: Long,
    val type: String,
    val url: String
)
