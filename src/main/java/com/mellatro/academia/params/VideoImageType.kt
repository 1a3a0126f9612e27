/*
 * Image kind parsed by ordinal or case-insensitive name; "fb_share" becomes FB_SHARE, and
 * unmatched names fall back to UNKNOWN, which sits at ordinal 0.
 */
package com.mellatro.academia.params

import java.util.Locale

enum class VideoImageType {
    UNKNOWN,
    SHARE, FB_SHARE, THUMBNAIL, THUMBNAIL_L, THUMBNAIL_S, COVER;

    companion object {
        fun of(index: Int) = VideoImageType.values()[index]
        fun of(value: String): VideoImageType = try {
            valueOf(value.toUpperCase(Locale.US))
        }
        catch (e: IllegalArgumentException) {
            UNKNOWN
        }
    }
}
