/*
 * Enumerates application states; of(index) looks a constant up by its declaration position.
 */
package com.mellatro.academia.params

enum class EventApplicationStatusType {
    NONE, CONFIRM, WAITING, RESERVED, CANCELLED, REVOKED;

    companion object {
        fun of(index: Int) = values()[index]
    }
}
