/*
 * Holds one row of a video series list: a RowType tag plus an optional series, a next count
 * (default 0) and an error message (default empty).
 */
package com.mellatro.academia.ui.videoserieslist.data

import com.mellatro.academia.model.VideoSeries

data class VideoSeriesListRow(
    val type: RowType,
    val series: VideoSeries? = null,
    val next: Int = 0,
    val genericErrorMessage: String = "",
) {

    enum class RowType {
        ARCHIVE,
        MOOC,
        LOADING,
        GENERIC_ERROR,
        ;

        companion object {
            /**
             * Turns an ordinal back into its constant, so 2 gives LOADING; any index outside 0..3
             * throws ArrayIndexOutOfBoundsException.
             */
            fun of(index: Int) = values()[index]
        }
    }
}
