/*
 * Auto-play settings, each tied to a string resource for its menu title; of(1) returns ALWAYS by
 * ordinal.
 */
package com.mellatro.academia.params

import com.mellatro.academia.R

enum class VideoAutoPlaySettingType(val titleResId: Int) {
    WIFI_ONLY(R.string.menu_video_auto_play_wifi_only_short),
    ALWAYS(R.string.menu_video_auto_play_always_short);

    companion object {
        fun of(index: Int): VideoAutoPlaySettingType = values()[index]
    }
}
