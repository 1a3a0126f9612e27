/*
 * Groups an id, two required strings, a list of image entries and a nullable list of account
 * entries.
 */
package com.mellatro.academia.io.http.dto

data class ProfessorInfoDto(
        val id: Long,
        val description: String,
        val explanation: String,
        val images: List<ProfessorImageDto>,
        val snsAccounts: List<ProfessorSocialAccountDto>?
)
