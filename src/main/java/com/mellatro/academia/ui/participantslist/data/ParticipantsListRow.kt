/*
 * A participants-list row: a RowType plus defaulted user, next value and error text.
 */
package com.mellatro.academia.ui.participantslist.data

import com.mellatro.academia.model.User

class ParticipantsListRow(
    val type: RowType,
    val user: User? = null,
    val next: Int = 0,
    val genericErrorMessage: String = ""
) {
    enum class RowType {
        PARTICIPANT, LOADING, GENERIC_ERROR;

        companion object {
            /**
             * Inverse of ordinal; an index outside 0..2 throws.
             */
            fun of(index: Int) = values()[index]
        }
    }
}
