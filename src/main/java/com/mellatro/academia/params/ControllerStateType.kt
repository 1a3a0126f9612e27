/*
 * Enumerates controller states; of(index) maps a declaration position, for example 2 to SHARE.
 */
package com.mellatro.academia.params

enum class ControllerStateType {
    NORMAL,
    NEXT_EPISODE,
    SHARE,
    PAYWALL
    ;
    companion object {
        fun of(index: Int) = values()[index]
    }
}
