/*
 * Movie kinds parsed by index or case-insensitive name; UNKNOWN is last, so its index is 3, and
 * unmatched names also give UNKNOWN.
 */
package com.mellatro.academia.params

import java.util.Locale

/**
 * 映像種別
 */
enum class MovieType {
    MOOC,
    ON_DEMAND,
    OFFLINE,
    UNKNOWN;

    companion object {
        fun of(index: Int) = MovieType.values()[index]
        fun of(value: String): MovieType {
            return try {
                valueOf(value.toUpperCase(Locale.US))
            } catch (e: IllegalArgumentException) {
                UNKNOWN
            }
        }
    }
}
