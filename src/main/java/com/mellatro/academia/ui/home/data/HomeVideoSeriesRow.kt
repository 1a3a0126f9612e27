/*
 * Pairs one of four series-row kinds with an optional VideoSeries that defaults to null. of maps
 * ordinals 0..3 back to kinds.
 */
package com.mellatro.academia.ui.home.data

import com.mellatro.academia.model.VideoSeries

data class HomeVideoSeriesRow(
        val type: RowType,
        val series: VideoSeries? = null
) {
    enum class RowType {
        FEATURED,
        TRENDING,
        PERSONALIZED,
        EVENT_VIDEO;

        companion object {
            fun of(index: Int): RowType = values()[index]
        }
    }
}
