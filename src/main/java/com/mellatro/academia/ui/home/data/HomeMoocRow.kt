/*
 * Carries a row kind plus three nullable payloads, but nothing here checks that the set payload
 * matches the kind.
 */
package com.mellatro.academia.ui.home.data

import com.mellatro.academia.model.DownloadVideoSeries
import com.mellatro.academia.model.Favorite
import com.mellatro.academia.model.VideoSeries

data class HomeMoocRow(
    val type: RowType,
    val favorite: Favorite? = null,
    val viewing: VideoSeries? = null,
    val download: DownloadVideoSeries? = null
) {
    enum class RowType {
        MYLIST,
        VIEWING,
        DOWNLOADS;

        companion object {
            /**
             * Index 0 gives MYLIST and 2 gives DOWNLOADS, while any index outside 0..2 throws.
             */
            fun of(index: Int) = values()[index]
        }
    }
}
