/*
 * Pairs a SocialAccountType value with a URL string that cannot be null.
 */
package com.mellatro.academia.io.http.dto

import com.mellatro.academia.params.SocialAccountType

data class ProfessorSocialAccountDto(
        val type: SocialAccountType,
        val url: String
)
