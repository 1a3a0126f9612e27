/*
 * Enumerates event footer states, and of turns a stored ordinal back into one.
 */
package com.mellatro.academia.ui.event.data

enum class EventFooterType {
    APPLICABLE, LOTABLE, WAITING_APPLICABLE, TICKET, GONE, OVER, WAITING_CANCEL, WAITING_LOTTERY;

    companion object {
        fun of(index: Int) = values()[index]
    }
}
