/*
 * Four transition kinds; of(index) selects by ordinal, so of(3) is DISCUSSION.
 */
package com.mellatro.academia.params

enum class TransitionType {
    CLEAR, EVENT, TICKET, DISCUSSION;

    companion object {
        fun of(index: Int) = TransitionType.values()[index]
    }
}
