/*
 * Describes one row of an event detail list, where the row type picks its kind and the optional
 * fields carry what that row shows.
 */
package com.mellatro.academia.ui.event.data

import com.mellatro.academia.model.Event
import com.mellatro.academia.model.User

class EventDetailRow(
    val type: RowType,
    val value: SeeMoreType? = null,
    val title: String? = null,
    val user: User? = null,
    val event: Event? = null,
    val genericErrorMessage: String = ""
) {
    enum class RowType {
        HEADER,
        DATE,
        CONTENTS,
        TITLE,
        DIVIDER,
        USER,
        PLACE,
        SEE_MORE,
        CANCELLATION,
        GENERIC_ERROR;

        companion object {
            /**
             * Maps an ordinal back to its RowType, and an index outside 0 to 9 throws.
             */
            fun of(index: Int) = values()[index]
        }
    }
}
