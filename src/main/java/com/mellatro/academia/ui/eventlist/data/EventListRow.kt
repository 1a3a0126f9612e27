/*
 * One event-list row: a RowType tag plus optional payloads that default to null, zero or an empty
 * string.
 */
package com.mellatro.academia.ui.eventlist.data

import com.mellatro.academia.model.Event
import com.mellatro.academia.params.EventListParamType

data class EventListRow(
        val type: RowType,
        val value: EventListParamType? = null,
        val event: Event? = null,
        val next: Int = 0,
        val genericErrorMessage: String = ""
) {
    enum class RowType {
        TITLE, ARCHIVE, ARCHIVE_LINK, COLUMN, LOADING, GENERIC_ERROR;

        companion object {
            /**
             * Reverses ordinal, so 0 gives TITLE and 5 gives GENERIC_ERROR; any other index
             * throws.
             */
            fun of(index: Int): RowType = values()[index]
        }
    }
}
