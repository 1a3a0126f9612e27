/*
 * Describes one row of the participated-event list by its RowType, with an optional title, Event
 * and next value, and maps an ordinal back to a RowType.
 */
package com.mellatro.academia.ui.eventlist.participated.data

import com.mellatro.academia.model.Event

data class ParticipatedEventListRow(
    val type: RowType,
    val title: String = "",
    val event: Event? = null,
    val next: Int = 0
) {

    enum class RowType {
        TITLE,
        COLUMN,
        LOADING;

        companion object {

            fun of(index: Int): RowType {
                // Uses the declaration order, so 1 gives COLUMN; any index outside 0..2 throws
                // ArrayIndexOutOfBoundsException.
                return RowType.values()[index]
            }
        }
    }
}
