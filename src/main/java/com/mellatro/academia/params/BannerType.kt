/*
 * Converts ordinals or case-insensitive names into banner kinds.
 */
package com.mellatro.academia.params

import java.util.Locale

enum class BannerType {
    UNKNOWN,
    IMAGE;

    companion object {
        fun of(index: Int): BannerType = values()[index]
        fun of(value: String): BannerType = try {
            BannerType.valueOf(value.toUpperCase(Locale.US))
        } catch (e: IllegalArgumentException) {
            BannerType.UNKNOWN
        }
    }

}
