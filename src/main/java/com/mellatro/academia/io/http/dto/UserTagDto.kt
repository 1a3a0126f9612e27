package com.mellatro.academia.io.http.dto

/**
 * ユーザーのタグ情報
 */
data class UserTagDto(
    val tagId: Long,
    val name: String,
    val displayName: String,
)
