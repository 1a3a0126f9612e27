/*
 * One row of the application result list; its type decides which optional field is read.
 */
package com.mellatro.academia.ui.eventapplication.data

import com.mellatro.academia.model.Event
import com.mellatro.academia.model.EventApplicationForm

class EventApplyResultRow constructor(
    val type: RowType,
    val event: Event? = null,
    val form: EventApplicationForm? = null,
    val genericErrorMessage: String = ""
) {
    enum class RowType {
        STATE, INFORMATION, GENERIC_ERROR;

        companion object {
            /**
             * Turns an ordinal back into a type; an index outside the enum throws.
             */
            fun of(index: Int) = RowType.values()[index]
        }
    }
}
