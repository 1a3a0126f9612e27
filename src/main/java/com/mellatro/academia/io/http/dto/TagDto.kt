/*
 * Tag with a numeric id, a name and a separate display name.
 */
package com.mellatro.academia.io.http.dto

data class TagDto(
    val id: Long,
    val name: String,
    val displayName: String
)
