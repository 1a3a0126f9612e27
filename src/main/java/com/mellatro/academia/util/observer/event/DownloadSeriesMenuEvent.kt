/*
 * Event pairing a context menu row type with the DownloadVideoSeries it targets.
 */
package com.mellatro.academia.util.observer.event

import com.mellatro.academia.model.DownloadVideoSeries
import com.mellatro.academia.ui.common.data.ContextMenuRow

import kotlin.Pair

data class DownloadSeriesMenuEvent(val pair: Pair<ContextMenuRow.RowType, DownloadVideoSeries>) : Event
