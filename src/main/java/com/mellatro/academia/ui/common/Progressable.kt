package com.mellatro.academia.ui.common

/**
 * Contract for views that can show and hide a progress indicator.
 */
interface Progressable {
    fun showProgress()
    fun hideProgress()
}
