/*
 * A row for the event cancellation result list, either an event column or a generic error message,
 * told apart by RowType.
 */
package com.mellatro.academia.ui.eventcancellation.data

import com.mellatro.academia.model.Event

class EventCancelResultRow(
        val type: RowType,
        val event: Event? = null,
        val genericErrorMessage: String = "") {
    enum class RowType {
        COLUMN,
        GENERIC_ERROR;

        companion object {
            private val values = values()
            /**
             * Maps an ordinal back to its RowType, so 0 gives COLUMN and 1 gives GENERIC_ERROR;
             * any other index throws.
             */
            fun of(index: Int) = values[index]
        }
    }
}
