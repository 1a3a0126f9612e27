/*
 * Carries one user record in which every field is nullable, so any attribute may be absent.
 */
package com.mellatro.academia.io.http.dto

/**
 * Only mailAddress and paid are var and can be reassigned after construction; the other fields are
 * fixed.
 */
data class UserDto(
    val id: Long?,
    val user: Long?,
    val userName: String?,
    val password: String?,
    var mailAddress: String?,
    val displayName: String?,
    val displayNameEn: String?,
    val displayNameKana: String?,
    val displayTitle: String?,
    val image: String?,
    val icon: UserIconDto?,
    val coverImage: CoverDto?,
    val temporary: Boolean?,
    val profile: String?,
    val proPicker: Boolean?,
    val professor: Boolean?,
    var paid: Boolean?,
    val nameVerified: Boolean?,
    val professorInfo: ProfessorInfoDto?
)
