/*
 * Seek direction, FW or RW; of(1) returns RW by ordinal.
 */
package com.mellatro.academia.params

enum class SeekType {
    FW, RW;

    companion object {
        fun of(index: Int) = SeekType.values()[index]
    }
}
