/*
 * Request body with a single status string that may be null.
 */
package com.mellatro.academia.io.http.dto

data class SocialAccountStatusUpdateRequestDto(val status: String?)
