/*
 * One row of the event application list, tagged by type, carrying only the title, form,
 * confirmation, event or error message that type needs.
 */
package com.mellatro.academia.ui.eventapplication.data

import com.mellatro.academia.model.Event
import com.mellatro.academia.model.EventApplicationConfirmation
import com.mellatro.academia.model.EventApplicationForm

class EventApplyRow constructor(
    val type: RowType,
    val title: String? = null,
    val form: EventApplicationForm? = null,
    val confirmation: EventApplicationConfirmation? = null,
    val event: Event? = null,
    val genericErrorMessage: String = ""
) {
    enum class RowType {
        HEADER, STATE, POLICY, GENERIC_ERROR;

        companion object {
            /**
             * Maps a view type back by ordinal; an out-of-range index throws.
             */
            fun of(index: Int) = RowType.values()[index]
        }
    }
}
