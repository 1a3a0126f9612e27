/*
 * Names a favorite by type and content id, with a flag marking deletion.
 */
package com.mellatro.academia.io.http.dto

import com.mellatro.academia.params.FavoriteType

data class FavoriteUpdateRequestDto(
    val type: FavoriteType,
    val contentId: Long,
    val delete: Boolean
)
