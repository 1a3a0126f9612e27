/*
 * Declares the lifecycle callbacks a presenter receives, and makes every presenter KodeinAware.
 */
package com.mellatro.academia.ui.common

import org.kodein.di.KodeinAware

interface BasePresenter : KodeinAware {
    fun onResume()
    fun onPause()
    fun onDestroy()
}
