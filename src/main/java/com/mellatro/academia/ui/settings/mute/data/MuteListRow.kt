/*
 * Describes one row of the mute list: its kind, a user, an enabled flag, a next value and an
 * empty-state message.
 */
package com.mellatro.academia.ui.settings.mute.data

import com.mellatro.academia.model.User

data class MuteListRow(
    val type: RowType,
    val user: User = User.empty(),
    var enabled: Boolean = true,
    val next: Int = 0,
    val genericEmptyMessage: String = ""
) {

    enum class RowType {
        COLUMN, LOADING, EMPTY;

        companion object {
            fun of(index: Int): RowType {
                // The index is treated as an ordinal, so an out-of-range value throws
                // ArrayIndexOutOfBoundsException.
                return RowType.values()[index]
            }
        }
    }
}
