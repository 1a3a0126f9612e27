/*
 * Status parsed by ordinal or by case-insensitive name; unmatched names such as "pending" become
 * INACTIVE rather than throwing.
 */
package com.mellatro.academia.params

import java.util.Locale

enum class SocialAccountStatus {
    ACTIVE, INACTIVE;

    companion object {
        fun of(index: Int) = values()[index]
        fun of(value: String): SocialAccountStatus = try {
            valueOf(value.toUpperCase(Locale.US))
        }
        catch (e: IllegalArgumentException) {
            INACTIVE
        }
    }
}
