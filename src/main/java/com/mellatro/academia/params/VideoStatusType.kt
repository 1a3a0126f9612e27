/*
 * Status parsed by ordinal or case-insensitive name; unmatched names default to PRIVATE, so only a
 * name matching PUBLISHED yields PUBLISHED.
 */
package com.mellatro.academia.params

import java.util.Locale

enum class VideoStatusType {
    PRIVATE, PUBLISHED;

    companion object {
        fun of(index: Int) = VideoStatusType.values()[index]
        fun of(value: String): VideoStatusType = try {
            valueOf(value.toUpperCase(Locale.US))
        }
        catch (e: IllegalArgumentException) {
            PRIVATE
        }
    }
}
