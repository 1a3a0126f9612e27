/*
 * Describes one row of the downloaded-series list, with type deciding whether the series or
 * message fields apply.
 */
package com.mellatro.academia.ui.offline.data

import com.mellatro.academia.model.DownloadVideoSeries

data class DownloadedSeriesListRow(
    val type: RowType,
    val title: String = "",
    var downloadVideoSeries: DownloadVideoSeries? = null,
    val genericEmptyMessage: String = ""
) {
    enum class RowType {
        HEADER,
        SERIES,
        FOOTER,
        EMPTY
        ;

        companion object {
            /**
             * Reverses ordinal, so of(1) gives SERIES; indexes outside 0..3 throw.
             */
            fun of(index: Int) = DownloadedSeriesListRow.RowType.values()[index]
        }
    }
}
