/*
 * Pairs an id with a status held as a plain string.
 */
package com.mellatro.academia.io.http.dto

data class VideoSeriesStatusDto(
    val id: Long,
    val status: String
)
