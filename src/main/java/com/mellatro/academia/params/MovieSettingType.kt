/*
 * Video setting categories, each carrying a string resource id for its title, looked up by
 * declaration index.
 */
package com.mellatro.academia.params

import com.mellatro.academia.R

/**
 * 映像設定カテゴリ
 */
enum class MovieSettingType(val titleResId: Int) {
    MOVIE_QUALITY(R.string.video_setting_menu_quality),
    DOWNLOAD_QUALITY(R.string.video_setting_menu_download_quality),
    AUTO_PLAY(R.string.video_setting_auto_play);

    companion object {
        fun of(index: Int) = MovieSettingType.values()[index]
    }
}
