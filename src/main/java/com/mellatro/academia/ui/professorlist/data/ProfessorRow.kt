/*
 * Models one row of the professor list as a row kind plus optional data for that row.
 */
package com.mellatro.academia.ui.professorlist.data

import com.mellatro.academia.model.User

data class ProfessorRow(
    val type: RowType,
    val next: Int = 0,
    val professor: User? = null,
    val genericErrorMessage: String = ""
) {
    enum class RowType {
        HEADER,
        GENERIC_ERROR,
        PROFESSOR,
        LOADING;

        companion object {
            /**
             * Maps by declaration order, so 2 gives PROFESSOR; an index outside 0..3 throws.
             */
            fun of(index: Int): RowType = values()[index]
        }
    }
}
