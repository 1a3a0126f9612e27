/*
 * Bundles a comment's id, message, ThreeTen zoned timestamp, author and reactions, all nullable.
 */
package com.mellatro.academia.io.http.dto

import org.threeten.bp.ZonedDateTime

data class CommentDto(val id: Long?, val message: String?, val commentedAt: ZonedDateTime?, val user: UserDto?, val reactions: List<ReactionDto>?)
