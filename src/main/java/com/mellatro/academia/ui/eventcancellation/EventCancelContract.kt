/*
 * Defines the two sides of the event-cancellation screen: the presenter receives the event to
 * cancel, and the view shows progress and hears of a failure or a finished cancellation.
 */
package com.mellatro.academia.ui.eventcancellation

import androidx.lifecycle.LifecycleObserver
import com.mellatro.academia.model.Event
import com.mellatro.academia.model.HttpErrorResponse
import com.mellatro.academia.ui.common.BasePresenter
import com.mellatro.academia.ui.common.Progressable
import org.kodein.di.KodeinAware

interface EventCancelContract {


    interface View : KodeinAware, Progressable{
        /**
         * Lets the presenter register itself to follow the view's lifecycle.
         */
        fun bindLifecycle(observer: LifecycleObserver)

        fun onFailed(error: HttpErrorResponse)
        fun onUpdateCancellation()

    }

    interface Presenter: BasePresenter{
        fun eventCancellation(event: Event)
    }
}
