/*
 * Holds one non-null message string; unlike most neighbouring types, nothing here may be null.
 */
package com.mellatro.academia.io.http.dto

data class CommentRequestDto(val message: String)
