/*
 * Quality choices, each carrying a string resource id for its menu title; of(index) picks by
 * ordinal, so of(3) is SOUND.
 */
package com.mellatro.academia.params

import com.mellatro.academia.R

enum class VideoQualityType(val titleResId: Int) {
    DEFAULT(R.string.menu_video_quality_auto),
    HIGH(R.string.menu_video_quality_high),
    LOW(R.string.menu_video_quality_low),
    SOUND(R.string.menu_video_quality_sound_only);

    companion object {
        fun of(index: Int): VideoQualityType = values()[index]
    }
}
