/*
 * A row for the event cancellation list that carries either an event column or a generic error
 * message, chosen by RowType.
 */
package com.mellatro.academia.ui.eventcancellation.data

import com.mellatro.academia.model.Event

class EventCancelRow(
        val type: RowType,
        val event: Event? = null,
        val genericErrorMessage: String = "") {
    enum class RowType {
        COLUMN,
        GENERIC_ERROR;

        companion object {
            private val values = values()
            /**
             * Reads from the cached array, so each lookup avoids the new array that values()
             * returns per call.
             */
            fun of(index: Int) = values[index]
        }
    }
}
