/*
 * Holds one favorite entry: its type, target content id, title, speakers and images.
 */
package com.mellatro.academia.io.http.dto

import com.mellatro.academia.params.FavoriteType

data class FavoriteDto(
    val id: Long,
    val type: FavoriteType,
    val contentId: Long,
    val title: String,
    val speakers: List<UserDto>,
    val images: List<FavoriteImageDto>
)
