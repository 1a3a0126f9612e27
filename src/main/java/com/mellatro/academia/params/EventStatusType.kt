/*
 * Enumerates event lifecycle statuses; of(index) picks one by its declaration position.
 */
package com.mellatro.academia.params

enum class EventStatusType {
    DRAFT, ACTIVE, ARCHIVE;

    companion object {
        fun of(index: Int) = values()[index]
    }
}
