/*
 * Holds a username, token, social username and whether the account is new.
 */
package com.mellatro.academia.io.http.dto

data class SocialSignInDto(
    val username: String,
    val token: String,
    val snsUsername: String,
    val newAccount: Boolean
)
