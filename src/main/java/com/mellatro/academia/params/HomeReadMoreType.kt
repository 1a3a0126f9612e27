/*
 * Identifies home read-more sections, looked up by declaration index or by case-insensitive name
 * with an UNKNOWN fallback.
 */
package com.mellatro.academia.params

import java.util.Locale

/**
 * ホーム Read More種別
 */
enum class HomeReadMoreType {
    UNKNOWN,
    EVENT,
    FEATURED,
    TRENDING,
    PERSONALIZED,
    MYLIST,
    RECOMMENDED_MOOC,
    EVENT_VIDEO,
    VIEWING,
    DOWNLOAD_SERIES;

    companion object {
        /**
         * The index follows declaration order (0 is UNKNOWN, 9 is DOWNLOAD_SERIES); out-of-range
         * indexes throw.
         */
        fun of (index: Int) = HomeReadMoreType.values()[index]
        fun of(value: String) : HomeReadMoreType {
            return try {
                valueOf(value.toUpperCase(Locale.US))
            } catch (e: IllegalArgumentException) {
                UNKNOWN
            }
        }
    }
}
