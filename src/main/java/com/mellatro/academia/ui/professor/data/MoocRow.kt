/*
 * Pairs a VideoSeries with a row type for MOOC list rows.
 */
package com.mellatro.academia.ui.professor.data

import com.mellatro.academia.model.VideoSeries

data class MoocRow(
    val type: RowType,
    val series: VideoSeries
) {

    enum class RowType {
        CONTENTS;

        companion object {
            /**
             * Only index 0 maps to a type; other indices throw.
             */
            fun of(index: Int): RowType = values()[index]
        }
    }

}
