/*
 * Wraps a BottomMenuItem as an Event; equality follows the item.
 */
package com.mellatro.academia.util.observer.event

import com.mellatro.academia.ui.top.data.BottomMenuItem

data class SelectBottomNavigationEvent(val item: BottomMenuItem) : Event
