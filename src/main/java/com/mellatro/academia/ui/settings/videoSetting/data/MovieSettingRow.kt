/*
 * Describes one row of the video settings menu: its kind plus a wifi-only flag, with each kind
 * carrying a title resource id.
 */
package com.mellatro.academia.ui.settings.videoSetting.data

import com.mellatro.academia.R

class MovieSettingRow(type: RowType, isWifiOnly: Boolean = false) {

    val type = type
    val wifiOnly = isWifiOnly

    enum class RowType(titleResID: Int) {
        MARGIN(-1),
        QUALITY(R.string.video_setting_menu_quality),
        DOWNLOAD_QUALITY(R.string.video_setting_menu_download_quality),
        VIDEO_AUTOPLAY(R.string.video_setting_auto_play),
        /**
         * MARGIN and DOWNLOAD_NETWORK have -1 instead of a title id, so the title must be checked
         * before it is resolved.
         */
        DOWNLOAD_NETWORK(-1);

        val titleResId = titleResID

        companion object {
            /**
             * Ordinal lookup, e.g. of(2) gives DOWNLOAD_QUALITY; an index outside 0..4 throws.
             */
            fun of(ordinal: Int): RowType {
                return values()[ordinal]
            }
        }
    }

}
