/*
 * Two list modes with an ordinal lookup; indexes other than 0 or 1 throw.
 */
package com.mellatro.academia.ui.eventlist.data

enum class EventListType {
    NORMAL, ARCHIVED;

    companion object {
        fun of(index: Int): EventListType = values()[index]
    }
}
