/*
 * Holds one video-series document's id, title, MIME type and URL, none nullable.
 */
package com.mellatro.academia.io.http.dto

data class VideoSeriesDocumentDto(
    val id: Long,
    val title: String,
    val mimeType: String,
    val url: String
)
