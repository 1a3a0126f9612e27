/*
 * Twitter access token, secret and device id; preliminaryUserId defaults to null when it is not
 * passed.
 */
package com.mellatro.academia.io.http.dto

data class TwitterCredentialDto(
    val accessToken: String,
    val secret: String,
    val deviceId: String,
    val preliminaryUserId: Int? = null
)
