/*
 * Request body carrying one token string, which cannot be null.
 */
package com.mellatro.academia.io.http.dto

data class UserConnectionRequestDto(val token: String)
