/*
 * Defines how the event application result screen is split. The presenter fetches an event by id,
 * and the view receives either onGetEvent or onFailed, shows progress and accepts lifecycle
 * observers.
 */
package com.mellatro.academia.ui.eventapplication

import androidx.lifecycle.LifecycleObserver

import com.mellatro.academia.model.Event
import com.mellatro.academia.model.HttpErrorResponse
import com.mellatro.academia.ui.common.BasePresenter
import com.mellatro.academia.ui.common.Progressable

import org.kodein.di.KodeinAware

interface EventApplyResultContract {
    interface Presenter : BasePresenter {
        fun getEvent(eventId: Long)
    }

    interface View: Progressable, KodeinAware {
        fun bindLifecycle(observer: LifecycleObserver)
        fun onGetEvent(event: Event)
        fun onFailed(error: HttpErrorResponse)
    }
}
