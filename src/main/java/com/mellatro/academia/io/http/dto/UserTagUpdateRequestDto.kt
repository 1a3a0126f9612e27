/*
 * Carries a non-null list of Long tag ids, which may be empty.
 */
package com.mellatro.academia.io.http.dto

data class UserTagUpdateRequestDto(
    val tagIds: List<Long>,
)
