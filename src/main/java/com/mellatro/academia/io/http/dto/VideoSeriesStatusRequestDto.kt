/*
 * Holds a list of ids that defaults to empty when not supplied.
 */
package com.mellatro.academia.io.http.dto

data class VideoSeriesStatusRequestDto(
    val ids: List<Long> = listOf()
)
