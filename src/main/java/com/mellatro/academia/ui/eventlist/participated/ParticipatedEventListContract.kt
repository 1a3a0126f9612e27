/*
 * Declares the screen's contract. The presenter fetches a page of events for an id, and the view
 * receives either the page or an HTTP error. The view also registers a lifecycle observer and
 * shows progress.
 */
package com.mellatro.academia.ui.eventlist.participated

import androidx.lifecycle.LifecycleObserver
import com.mellatro.academia.model.Event
import com.mellatro.academia.model.HttpErrorResponse
import com.mellatro.academia.params.PageRequestParam
import com.mellatro.academia.params.Paginatable
import com.mellatro.academia.ui.common.BasePresenter
import com.mellatro.academia.ui.common.Progressable
import org.kodein.di.KodeinAware

interface ParticipatedEventListContract {

    interface View : KodeinAware, Progressable {

        fun onUpdateEventList(list: Paginatable<Event>)

        fun onFailed(error: HttpErrorResponse)

        fun bindLifecycle(observer: LifecycleObserver)
    }

    interface Presenter : BasePresenter {
        /**
         * With no param given, a default PageRequestParam is used, which presumably requests the
         * first page.
         */
        fun fetchEvent(id: Long, param: PageRequestParam = PageRequestParam())
    }
}
