/*
 * Holds one event application form's settings as an immutable value, with every field nullable.
 */
package com.mellatro.academia.io.http.dto

import com.mellatro.academia.params.EventApplicationFormType
import org.threeten.bp.LocalDateTime

/**
 * Its three dates are LocalDateTime values, so they carry no zone or offset.
 */
data class EventApplicationFormDto(
    val id: Long?,
    val type: EventApplicationFormType?,
    val charge: Int?,
    val capacity: Int?,
    val startDate: LocalDateTime?,
    val endDate: LocalDateTime?,
    val dueDate: LocalDateTime?,
    val applicable: Boolean?,
    val cancellable: Boolean?,
    val order: Int?
)
