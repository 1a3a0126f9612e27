/*
 * Describes one row of the profile list, tagged with its row type.
 */
package com.mellatro.academia.ui.profile.data

import com.mellatro.academia.model.Event
import com.mellatro.academia.model.User
import com.mellatro.academia.model.UserProfile

data class ProfileRow(
    val type: RowType,
    val profile: UserProfile? = null,
    val iconPath: String = "",
    val coverPath: String = "",
    val user: User? = null,
    val event: Event? = null,
    val genericErrorMessage: String = ""
) {

    enum class RowType {
        PROFILE,
        PARTICIPATED_EVENT_TITLE,
        EVENT,
        PARTICIPATED_EVENT,
        GENERIC_ERROR;

        companion object {
            /**
             * Maps an ordinal back to its type, so 2 gives EVENT, and an index outside 0 to 4
             * throws.
             */
            fun of(index: Int): RowType = values()[index]
        }
    }
}
