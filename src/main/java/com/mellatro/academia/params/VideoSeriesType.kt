/*
 * Series kind parsed by ordinal or case-insensitive name; "mooc" gives MOOC, and any unmatched
 * name gives UNKNOWN at ordinal 0.
 */
package com.mellatro.academia.params

import java.util.Locale

enum class VideoSeriesType {
    UNKNOWN,
    MOOC, EVENT;

    companion object {
        fun of(index: Int) = values()[index]
        fun of(value: String): VideoSeriesType = try {
            valueOf(value.toUpperCase(Locale.US))
        }
        catch (e: IllegalArgumentException) {
            UNKNOWN
        }
    }
}
