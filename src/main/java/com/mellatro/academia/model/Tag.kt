/*
 * Turns a TagDto into an immutable model, copying id, name and displayName unchanged.
 */
package com.mellatro.academia.model

import com.mellatro.academia.io.http.dto.TagDto

data class Tag(
    val id: Long,
    val name: String,
    val displayName: String
) {
    companion object {
        fun from(dto: TagDto) = Tag(
            id = dto.id,
            name = dto.name,
            displayName = dto.displayName
        )
    }
}
