/*
 * Pairs a presenter, whose getEvent loads an event by id, with a view that receives the result
 * through onGetEvent or a failure through onFailed, and also shows progress and accepts lifecycle
 * observers.
 */
package com.mellatro.academia.ui.eventcancellation

import androidx.lifecycle.LifecycleObserver
import com.mellatro.academia.model.Event
import com.mellatro.academia.model.HttpErrorResponse
import com.mellatro.academia.ui.common.BasePresenter
import com.mellatro.academia.ui.common.Progressable
import org.kodein.di.KodeinAware

interface EventCancelResultContract {
    interface View : KodeinAware, Progressable {
        fun bindLifecycle(observer: LifecycleObserver)

        fun onGetEvent(event: Event)

        fun onFailed(error: HttpErrorResponse)
    }

    interface Presenter : BasePresenter {
        fun getEvent(eventId: Long)
    }
}
