/*
 * Parses thumbnail type strings case-insensitively, yielding UNKNOWN for names that match no
 * constant.
 */
package com.mellatro.academia.params

import java.util.Locale

/**
 * マイページ 並び替えアイテムのサムネイルタイプ
 */
enum class FavoriteImageType {
    UNKNOWN,
    SHARE,
    FB_SHARE,
    THUMBNAIL,
    THUMBNAIL_L,
    THUMBNAIL_S,
    COVER;

    companion object {
        fun of(value: String) : FavoriteImageType {
            return try {
                // Locale.US keeps upper-casing independent of the device locale.
                valueOf(value.toUpperCase(Locale.US))
            } catch (e: IllegalArgumentException) {
                UNKNOWN
            }
        }
    }
}
