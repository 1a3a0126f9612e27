/*
 * Wraps one nullable url, used as the icon field of UserDto and UserProfileDto.
 */
package com.mellatro.academia.io.http.dto

data class UserIconDto(
    val url: String?,
)
