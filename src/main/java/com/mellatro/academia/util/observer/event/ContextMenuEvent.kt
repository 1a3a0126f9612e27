/*
 * Event carrying the context menu row type that was chosen.
 */
package com.mellatro.academia.util.observer.event

import com.mellatro.academia.ui.common.data.ContextMenuRow

data class ContextMenuEvent(val menuType: ContextMenuRow.RowType) : Event
