/*
 * Event pairing a context menu row type with the DownloadVideo it applies to.
 */
package com.mellatro.academia.util.observer.event

import com.mellatro.academia.model.DownloadVideo
import com.mellatro.academia.ui.common.data.ContextMenuRow

import kotlin.Pair

data class DownloadMenuEvent(val pair: Pair<ContextMenuRow.RowType, DownloadVideo>) : Event
