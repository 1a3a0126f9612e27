/*
 * Holds one event application as an immutable value; every field is nullable, so absent values
 * stay null.
 */
package com.mellatro.academia.io.http.dto

import com.mellatro.academia.params.EventApplicationStatusType
import org.threeten.bp.ZonedDateTime

data class EventApplicationDto(
    val id: Long?,
    val formId: Long?,
    val status: EventApplicationStatusType?,
    val appliedAt: ZonedDateTime?,
    val rank: Int?,
    val participated: Boolean?
)
