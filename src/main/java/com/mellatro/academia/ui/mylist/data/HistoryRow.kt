/*
 * Describes one history list entry: its row kind, plus an optional series, a next count and error
 * text.
 */
package com.mellatro.academia.ui.mylist.data

import com.mellatro.academia.model.VideoSeries

data class HistoryRow(
    val type: RowType,
    val series: VideoSeries? = null,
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
             * Maps an ordinal back to its constant, so 2 gives EMPTY; reordering the constants
             * changes this mapping.
             */
            fun of(index: Int): RowType {
                return values()[index]
            }
        }
    }
}
