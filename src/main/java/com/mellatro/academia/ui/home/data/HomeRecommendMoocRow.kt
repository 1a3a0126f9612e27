/*
 * Holds an optional VideoSeries under a single row kind, and as a data class it compares by kind
 * and series.
 */
package com.mellatro.academia.ui.home.data

import com.mellatro.academia.model.VideoSeries

data class HomeRecommendMoocRow(
    val type: RowType,
    val series: VideoSeries? = null
) {
    enum class RowType {
        CONTENTS;

        companion object {
            fun of(index: Int) = values()[index]
        }
    }
}
