/*
 * Request payload that carries only a video note's body text.
 */
package com.mellatro.academia.io.http.dto

data class VideoNoteRequestDto(val body: String)
