/*
 * Declares the two roles of the event screen: the view shows progress and handles fetch failures
 * and back presses, while the presenter loads, refreshes and shares events.
 */
package com.mellatro.academia.ui.event

import com.mellatro.academia.model.Event
import com.mellatro.academia.model.HttpErrorResponse
import com.mellatro.academia.ui.common.BasePresenter
import com.mellatro.academia.ui.common.Progressable

interface EventContract {

    interface View : Progressable {
        fun onFailedToGetEvent(error: HttpErrorResponse)
        fun onBackPressed()
    }

    interface Presenter : BasePresenter {
        fun getEvents()
        fun initList()
        fun refresh()
        fun showGenericError(message: String)
        fun share(event: Event)
    }
}
