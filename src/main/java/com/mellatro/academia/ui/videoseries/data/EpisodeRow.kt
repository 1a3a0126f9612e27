/*
 * Holds the data for one row of an episode list: a row kind plus an optional series, video,
 * download record and download state. It also carries flags for autoplay, download setup and
 * connectivity.
 */
package com.mellatro.academia.ui.videoseries.data

import com.mellatro.academia.model.DownloadVideo
import com.mellatro.academia.model.Video
import com.mellatro.academia.model.VideoSeries
import com.mellatro.academia.params.DownloadState
import com.mellatro.academia.params.VideoSeriesType

data class EpisodeRow(
    val type: RowType,
    val series: VideoSeries? = null,
    var movie: Video? = null,
    var downloadVideo: DownloadVideo? = null,
    var downloadState: DownloadState = DownloadState.STATE_INITIALIZED,
    val autoPlay: Boolean = false,
    val discriminator: VideoSeriesType? = null,
    val genericErrorMessage: String = "",
    var needDownloadInitialize: Boolean = false,
    var online: Boolean = true
) {
    enum class RowType {
        HEADER,
        EPISODE,
        FOOTER,
        GENERIC_ERROR;

        companion object {
            /**
             * Turns an ordinal back into its kind; an index outside 0..3 throws.
             */
            fun of(index: Int): RowType = values()[index]
        }
    }

    /**
     * Returns a new row with only autoPlay changed; the var fields keep their current values in
     * the copy.
     */
    fun update(autoPlay: Boolean): EpisodeRow = copy(autoPlay = autoPlay)
}
