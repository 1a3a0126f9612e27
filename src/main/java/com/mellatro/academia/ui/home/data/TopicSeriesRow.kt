/*
 * A plain class with no derived equals, so two rows with the same series are different objects.
 * CONTENTS is the only kind, so of(0) is the only valid call.
 */
package com.mellatro.academia.ui.home.data

import com.mellatro.academia.model.VideoSeries

class TopicSeriesRow(
        val type: RowType,
        val series: VideoSeries
) {
    enum class RowType {
        CONTENTS;

        companion object {
            fun of(index: Int): RowType = values()[index]
        }
    }
}
