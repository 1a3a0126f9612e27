package com.mellatro.academia.io.http.dto

/**
 * ユーザーのプロフィール情報
 */
 data class UserProfileDto(
    val id: Long?,
    val displayName: String?,
    val displayTitle: String?,
    val company: String?,
    val title: String?,
    val icon: UserIconDto?,
    val profile: String?,
    val tickets: Long?,
    val connections: List<UserConnectionDto>?,
    val participatedEvents: List<EventDto>?,
 )
