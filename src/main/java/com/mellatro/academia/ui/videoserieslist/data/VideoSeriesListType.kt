/*
 * Names the kinds of video series list; of(index) turns an ordinal 0..4 back into its constant.
 */
package com.mellatro.academia.ui.videoserieslist.data

enum class VideoSeriesListType {
    MOOC,
    EVENT_ARCHIVE,
    PERSONALIZED,
    TRENDING,
    FEATURED,
    ;

    companion object {
        fun of(index: Int) = values()[index]
    }
}
