/*
 * Role parsed by ordinal or case-insensitive name; of("admin") gives ADMIN, while an unmatched
 * name falls back to GUEST.
 */
package com.mellatro.academia.params

import java.util.Locale

enum class UserRole {
    ADMIN, MEMBER, GUEST;

    companion object {
        fun of(index: Int): UserRole = UserRole.values()[index]
        fun of(value: String): UserRole = try {
            valueOf(value.toUpperCase(Locale.US))
        }
        catch (e: IllegalArgumentException) {
            GUEST
        }
    }
}
