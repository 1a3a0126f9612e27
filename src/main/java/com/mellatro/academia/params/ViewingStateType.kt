/*
 * Viewing states looked up by ordinal; here UNKNOWN comes last, at ordinal 3.
 */
package com.mellatro.academia.params

enum class ViewingStateType {
    NOT_VIEWING, VIEWING, FINISHED, UNKNOWN;

    companion object {
        fun of(index: Int): ViewingStateType = values()[index]
    }
}
