/*
 * Holds profile data in which only userId, userName and the two name fields are read-only vals,
 * and every other field is a mutable var.
 */
package com.mellatro.academia.io.http.dto

/**
 * userId is the only non-nullable field, and sex and jobCategory are plain strings kept beside
 * lists of LabelValueDto entries.
 */
data class NPProfileDto (
    val userId: Long,
    
    val userName: String?,
    val firstName: String?,
    val lastName: String?,
    var company: String?,
    var title: String?,
    var profile: String?,

    var sex: String?,
    var birthYear: Int?,
    var birthMonth: Int?,

    var jobCategory: String?,
    
    var sexes: List<LabelValueDto>?,
    var jobCategories: List<LabelValueDto>?,
    
    var coverPath: String?
)
