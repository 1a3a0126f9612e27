/*
 * Identifies live room image types by declaration index or by case-insensitive name, with UNKNOWN
 * for unmatched names.
 */
package com.mellatro.academia.params

import java.util.Locale

/**
 * ライブ 画像タイプ
 */
enum class LiveRoomImageType {
    UNKNOWN,
    CLOSE,
    SHARE;

    companion object {
        /**
         * Out-of-range indexes throw rather than returning UNKNOWN.
         */
        fun of(index: Int) = LiveRoomImageType.values()[index]
        fun of(value: String) : LiveRoomImageType {
            return try {
                valueOf(value.toUpperCase(Locale.US))
            } catch (e: IllegalArgumentException) {
                UNKNOWN
            }
        }
    }
}
