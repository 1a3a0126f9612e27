/*
 * Row model for a list with four row kinds, carrying an optional title, param, event or error
 * message.
 */
package com.mellatro.academia.ui.eventlist.data

import com.mellatro.academia.model.Event
import com.mellatro.academia.params.EventListParamType

data class MyEventListRow(
        val type: RowType,
        val value: EventListParamType? = null,
        val title: String = "",
        val event: Event? = null,
        val genericErrorMessage: String = ""
) {
    enum class RowType {
        TITLE, ARCHIVE, COLUMN, GENERIC_ERROR;

        companion object {
            /**
             * Ordinal lookup: 0 is TITLE and 3 is GENERIC_ERROR.
             */
            fun of(index: Int): RowType = values()[index]
        }
    }
}
