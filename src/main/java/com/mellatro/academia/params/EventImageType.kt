/*
 * Classifies event image kinds and parses them from an ordinal or a name.
 */
package com.mellatro.academia.params

import java.util.Locale

enum class EventImageType {
    UNKNOWN, COVER, SIMPLE, OGP, COVER_VERTICAL, SIMPLE_VERTICAL;

    companion object {
        fun of(index: Int) = values()[index]
        /**
         * "cover_vertical" matches COVER_VERTICAL after uppercasing, but "cover-vertical" gives
         * UNKNOWN because hyphens are not converted.
         */
        fun of(value: String) = try {
            valueOf(value.toUpperCase(Locale.US))
        } catch (e: IllegalArgumentException) {
            UNKNOWN
        }
    }
}
