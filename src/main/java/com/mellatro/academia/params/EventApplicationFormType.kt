/*
 * Classifies how an event accepts applications and parses it from either an ordinal or a name.
 */
package com.mellatro.academia.params

import java.util.Locale

enum class EventApplicationFormType {
    UNKNOWN, IMMEDIATE, LOTTERY;
    companion object {
        fun of(index: Int) = values()[index]
        /**
         * Matching ignores case because the name is uppercased first, so "lottery" gives LOTTERY;
         * any name that still does not match gives UNKNOWN.
         */
        fun of(value: String) = try {
            valueOf(value.toUpperCase(Locale.US))
        } catch (e: IllegalArgumentException) {
            UNKNOWN
        }
    }
}
