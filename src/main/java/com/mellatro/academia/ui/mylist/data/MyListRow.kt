/*
 * Describes one my-list entry: its row kind, plus an optional favorite, a next count and error
 * text.
 */
package com.mellatro.academia.ui.mylist.data

import com.mellatro.academia.model.Favorite

data class MyListRow(
    val type: RowType,
    val favorite: Favorite? = null,
    val next: Int = 0,
    val genericErrorMessage: String = ""
) {
    enum class RowType {
        CONTENTS,
        LOADING,
        EMPTY,
        GENERIC_ERROR;

        companion object {
            /**
             * Maps an ordinal back to its constant, so 0 gives CONTENTS; an index outside 0..3
             * throws.
             */
            fun of(index: Int): RowType {
                return values()[index]
            }
        }
    }
}
