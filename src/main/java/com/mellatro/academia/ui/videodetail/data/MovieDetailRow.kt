/*
 * Holds one row of the video detail list: RowType names the kind of row, and the optional fields
 * carry a comment, a paged series, a header flag, a next value or an error text.
 */
package com.mellatro.academia.ui.videodetail.data

import com.mellatro.academia.model.Comment
import com.mellatro.academia.model.VideoSeries
import com.mellatro.academia.params.Paginatable

data class MovieDetailRow(
    val type: RowType,
    var comment: Comment? = null,
    var series: Paginatable<VideoSeries>? = null,
    var isRelatedVideoHeader: Boolean = false,
    val next: Int = 0,
    val genericErrorMessage: String = ""
) {

    enum class RowType {
        MARGIN,
        HEADER,
        RELATED,
        COMMENT,
        LOADING,
        EMPTY,
        OFFLINE,
        GENERIC_ERROR;

        companion object {

            /**
             * Maps an ordinal back to its RowType; an index outside 0..7 throws
             * ArrayIndexOutOfBoundsException.
             */
            fun of(index: Int) = values()[index]

        }

    }

}
