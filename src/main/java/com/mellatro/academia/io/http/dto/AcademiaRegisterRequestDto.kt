/*
 * Immutable value holder for a mail address, a trigger type and an optional target id.
 */
package com.mellatro.academia.io.http.dto

data class AcademiaRegisterRequestDto(
    val mailAddress: String,
    val triggerType: String,
    val targetId: Long?
)
