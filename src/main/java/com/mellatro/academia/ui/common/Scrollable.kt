package com.mellatro.academia.ui.common

/**
 * Contract for components that can be told to scroll back to top.
 */
interface Scrollable {
    fun moveToTop()
}
