/*
 * Describes one help-list row by its type and the title string each type carries.
 */
package com.mellatro.academia.ui.settings.helpTerm.data

import com.mellatro.academia.R

class HelpTermRow(
    val type: RowType
) {

    enum class RowType(val titleResId: Int) {
        MARGIN(-1),
        TERM_OF_SERVICE(R.string.term_of_service),
        POLICY(R.string.personal_protection_policy),
        COMMERCIAL_TRANSACT(R.string.specified_commercial_transactions),
        LICENSE(R.string.license),
        ;

        companion object {
            /**
             * Uses declaration order, so of(1) is TERM_OF_SERVICE, and an index outside 0..4
             * throws.
             */
            fun of(index: Int): RowType = values()[index]
        }
    }
}
