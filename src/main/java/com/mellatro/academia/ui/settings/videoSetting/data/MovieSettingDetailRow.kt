/*
 * Describes one selectable option row of the video settings detail screen: a row kind and whether
 * it is selected; each kind carries the string resource ids for its title and description.
 */
package com.mellatro.academia.ui.settings.videoSetting.data

import com.mellatro.academia.R

class MovieSettingDetailRow(type: RowType, isSelected: Boolean = false) {

    val type = type
    val selected = isSelected

    /**
     * A value of -1 means the kind has no text: MARGIN has neither id, and the two auto-play kinds
     * have no description, so callers must check for -1 before resolving these ids.
     */
    enum class RowType(titleResID: Int, descriptionResId: Int){
        MARGIN(-1, -1),
        MOVIE_QUALITY_AUTO(R.string.menu_video_quality_auto, R.string.menu_video_quality_auto_description),
        MOVIE_QUALITY_HIGH(R.string.menu_video_quality_high, R.string.menu_video_quality_high_description),
        MOVIE_QUALITY_LOW(R.string.menu_video_quality_low, R.string.menu_video_quality_low_description),
        MOVIE_QUALITY_SOUND_ONLY(R.string.menu_video_quality_sound_only, R.string.menu_video_quality_sound_only_description),
        /**
         * Download quality kinds reuse the same title and description strings as the playback high
         * and low kinds.
         */
        DOWNLOAD_QUALITY_HIGH(R.string.menu_video_quality_high, R.string.menu_video_quality_high_description),
        DOWNLOAD_QUALITY_LOW(R.string.menu_video_quality_low, R.string.menu_video_quality_low_description),
        VIDEO_AUTO_PLAY_ALWAYS(R.string.menu_video_auto_play_always, -1),
        VIDEO_AUTO_PLAY_WIFI(R.string.menu_video_auto_play_wifi_only, -1);

        val titleResId = titleResID
        val descriptionResId = descriptionResId

        companion object {
            /**
             * Maps a stored ordinal back to its constant, e.g. of(3) gives MOVIE_QUALITY_LOW; an
             * out-of-range value throws, and reordering the constants changes what stored ordinals
             * mean.
             */
            fun of(ordinal: Int): RowType {
                return values()[ordinal]
            }
        }
    }
}
