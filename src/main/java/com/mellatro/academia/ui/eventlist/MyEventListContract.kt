/*
 * Declares the contract between the event list screen and its loader: the presenter starts a load
 * and the view receives paged results or an HTTP error.
 */
package com.mellatro.academia.ui.eventlist

import androidx.lifecycle.LifecycleObserver
import com.mellatro.academia.model.Event
import com.mellatro.academia.model.HttpErrorResponse
import com.mellatro.academia.params.Paginatable
import com.mellatro.academia.ui.common.BasePresenter
import com.mellatro.academia.ui.common.Progressable
import org.kodein.di.KodeinAware

interface MyEventListContract {
    interface View : KodeinAware, Progressable {
        fun bindLifecycle(observer: LifecycleObserver)
        /**
         * First holds reserved events, second participated ones.
         */
        fun onUpdateEventList(pair: Pair<Paginatable<Event>, Paginatable<Event>>)
        fun onFailed(error: HttpErrorResponse)
    }

    interface Presenter : BasePresenter {
        fun fetchEvent()
    }
}
