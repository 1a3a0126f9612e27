/*
 * Parses image kind names case-insensitively by upper-casing them with Locale.US; any unmatched
 * name, such as "banner", falls back to UNKNOWN.
 */
package com.mellatro.academia.params

import java.util.Locale

enum class ProfessorImageType {
    UNKNOWN,
    ICON, COVER, COVER_LANDSCAPE;

    companion object {
        fun of(value: String): ProfessorImageType = try {
            valueOf(value.toUpperCase(Locale.US))
        }
        catch (e: IllegalArgumentException) {
            UNKNOWN
        }
    }
}
