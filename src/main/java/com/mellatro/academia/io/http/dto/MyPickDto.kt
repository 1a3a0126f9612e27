/*
 * Carries a required news id and URL plus three nullable text fields.
 */
package com.mellatro.academia.io.http.dto

data class MyPickDto (
    val news: Long,
    val url: String,
    val title: String?,
    val summary: String?,
    val comment: String?
)
