/*
 * Converts stored ordinals or case-insensitive names into comment sort orders.
 */
package com.mellatro.academia.params

import java.util.Locale

enum class CommentSortType {
    NEWER,
    RECOMMENDED;

    companion object {
        /**
         * An index outside 0..1 throws, and reordering the constants changes what a stored index
         * means.
         */
        fun of(index: Int): CommentSortType = values()[index]
        fun of(value: String): CommentSortType = try {
            CommentSortType.valueOf(value.toUpperCase(Locale.US))
        } catch (e: IllegalArgumentException) {
            CommentSortType.NEWER
        }
    }

}
