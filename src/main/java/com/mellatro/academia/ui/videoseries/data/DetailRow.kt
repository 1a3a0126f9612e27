/*
 * Pairs a video series with one of four detail row kinds; the companion's of turns an ordinal back
 * into its kind.
 */
package com.mellatro.academia.ui.videoseries.data

import com.mellatro.academia.model.VideoSeries

data class DetailRow(
    val type: RowType,
    val series: VideoSeries
) {
    enum class RowType {
        ABOUT,
        PROFESSOR,
        APPENDIX,
        RECOMMEND;

        companion object {
            /**
             * An index outside 0..3 throws, because values() is indexed directly.
             */
            fun of(index: Int): RowType = values()[index]
        }
    }
}
