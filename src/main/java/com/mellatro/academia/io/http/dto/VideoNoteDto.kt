/*
 * Holds one video note's id and body text; its creation time may be null.
 */
package com.mellatro.academia.io.http.dto

import org.threeten.bp.ZonedDateTime

class VideoNoteDto(
    val id: Long,
    val body: String,
    val createdAt: ZonedDateTime?
)
