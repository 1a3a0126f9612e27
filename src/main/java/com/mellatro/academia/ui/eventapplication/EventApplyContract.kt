/*
 * Declares the view and presenter interfaces for event application. The view must be Progressable
 * and KodeinAware and accepts a confirmation, a completion call, an HTTP error and a lifecycle
 * observer.
 */
package com.mellatro.academia.ui.eventapplication

import androidx.lifecycle.LifecycleObserver
import com.mellatro.academia.model.Event
import com.mellatro.academia.model.EventApplicationConfirmation
import com.mellatro.academia.model.EventApplicationForm
import com.mellatro.academia.model.HttpErrorResponse
import com.mellatro.academia.ui.common.BasePresenter
import com.mellatro.academia.ui.common.Progressable
import org.kodein.di.KodeinAware

interface EventApplyContract {
    interface View : Progressable, KodeinAware {
        fun onFailed(error: HttpErrorResponse)
        fun onUpdateBeginParchase(confirmation: EventApplicationConfirmation)
        fun bindLifecycle(observer: LifecycleObserver)
        fun onUpdateCommitParchase()
    }

    interface Presenter : BasePresenter {
        /**
         * Takes only identifiers, whereas commitParchase takes the full event, form and
         * confirmation objects.
         */
        fun beginConfirm(eventId: Long, formId: Long)
        fun commitParchase(event: Event, form: EventApplicationForm, confirmation: EventApplicationConfirmation)
    }
}
