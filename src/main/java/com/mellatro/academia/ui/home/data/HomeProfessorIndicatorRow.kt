/*
 * Holds an optional professor User and two flags, both false by default, under a single row kind.
 */
package com.mellatro.academia.ui.home.data

import com.mellatro.academia.model.User

data class HomeProfessorIndicatorRow(
    val type: RowType,
    val selected: Boolean = false,
    val changed: Boolean = false,
    val professor: User? = null
) {
    enum class RowType {
        CONTENTS;

        companion object {
            /**
             * Any index but 0 throws.
             */
            fun of(index: Int) = values()[index]
        }
    }
}
