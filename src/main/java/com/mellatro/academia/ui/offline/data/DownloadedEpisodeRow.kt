/*
 * Describes one row of a downloaded-episode list, where type decides which optional fields the row
 * fills; the download fields are vars, so an existing row can be updated in place.
 */
package com.mellatro.academia.ui.offline.data

import com.mellatro.academia.model.DownloadVideo
import com.mellatro.academia.model.Video
import com.mellatro.academia.model.VideoSeries
import com.mellatro.academia.params.DownloadState

data class DownloadedEpisodeRow(
    val type: RowType,
    val title: String = "",
    val series: VideoSeries? = null,
    val video: Video? = null,
    var downloadVideo: DownloadVideo? = null,
    var downloadState: DownloadState = DownloadState.STATE_INITIALIZED,
    val genericErrorMessage: String = "",
    val genericEmptyMessage: String = "",
    var needDownloadInitialize: Boolean = false
) {
    enum class RowType {
        HEADER,
        EPISODE,
        MOOC_LINK,
        FOOTER,
        GENERIC_ERROR,
        EMPTY
        ;

        companion object {
            /**
             * Turns an ordinal back into its constant, so of(1) gives EPISODE; any index outside
             * 0..5 throws ArrayIndexOutOfBoundsException.
             */
            fun of(index: Int) = DownloadedEpisodeRow.RowType.values()[index]
        }
    }
}
