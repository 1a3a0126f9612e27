/*
 * Carries registration profile data keyed by a non-nullable userId, with every other field
 * nullable.
 */
package com.mellatro.academia.io.http.dto

/**
 * Unlike NPProfileDto, it has mailAddress and lacks the job fields.
 */
data class NPRegisterProfileDto (
        val userId: Long,
        val mailAddress: String?,
        val firstName: String?,
        val lastName: String?,
        var company: String?,
        var birthYear: Int?,
        var birthMonth: Int?,
        
        var sex: String?,
        var title: String?,
        
        var sexes: List<LabelValueDto>?
)
