/*
 * Pairs a value with a label, both nullable strings.
 */
package com.mellatro.academia.io.http.dto

data class LabelValueDto(
    val value: String?,
    val label: String?
)
