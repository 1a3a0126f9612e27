/*
 * Group kind parsed by ordinal or case-insensitive name; "recommendations" maps to RECOMMENDATIONS
 * and anything unmatched maps to OTHER.
 */
package com.mellatro.academia.params

import java.util.Locale

enum class VideoGroupType {
    RECOMMENDATIONS, OTHER;

    companion object {
        fun of(index: Int) = values()[index]
        fun of(value: String): VideoGroupType = try {
            valueOf(value.toUpperCase(Locale.US))
        }
        catch (e: IllegalArgumentException) {
            OTHER
        }
    }
}
