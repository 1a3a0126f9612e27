/*
 * Holds an optional Event tagged with a single-valued row kind.
 */
package com.mellatro.academia.ui.home.data

import com.mellatro.academia.model.Event

class HomeEventRow(
    val type: RowType,
    val event: Event? = null
) {
    enum class RowType {
        CONTENTS;

        companion object {
            /**
             * Turns an ordinal back into its constant, so any index but 0 throws.
             */
            fun of(index: Int) = values()[index]
        }
    }
}
