/*
 * Holds one row of a professor screen list, tagged by a RowType, with optional professor, event
 * and series fields that default to null, zero or empty.
 */
package com.mellatro.academia.ui.professor.data

import com.mellatro.academia.model.Event
import com.mellatro.academia.model.User
import com.mellatro.academia.model.VideoSeries

data class ProfessorRow(
    val type: RowType,
    val professor: User? = null,
    val event: Event? = null,
    val eventIndex: Int = 0,
    val moocIndex: Int = 0,
    val singleSeries: VideoSeries? = null,
    val series: List<VideoSeries>? = null,
    val genericErrorMessage: String = ""
) {

    enum class RowType {
        HEADER,
        EVENT_SCHEDULE,
        EVENT_MOOCS,
        MOOC,
        MOOC_LIST,
        GENERIC_ERROR,
        FOOTER;

        companion object {
            /**
             * Index follows declaration order, so 0 to 6 are valid and any other value throws.
             */
            fun of(index: Int): RowType = values()[index]
        }
    }

}
