/*
 * Wraps one nullable url string; equality compares only that value.
 */
package com.mellatro.academia.io.http.dto

data class CoverDto(
    val url: String?
)
