/*
 * The contract between the event list screen and its presenter. The presenter fetches events for a
 * list type and page. It reports back to the view through onUpdateEventList, which gets a
 * paginated result, or through onFailed, which gets the HTTP error response.
 */
package com.mellatro.academia.ui.eventlist

import androidx.lifecycle.LifecycleObserver
import com.mellatro.academia.model.Event
import com.mellatro.academia.model.HttpErrorResponse
import com.mellatro.academia.params.EventListParamType
import com.mellatro.academia.params.PageRequestParam
import com.mellatro.academia.params.Paginatable
import com.mellatro.academia.ui.common.BasePresenter
import com.mellatro.academia.ui.common.Progressable
import org.kodein.di.KodeinAware

interface EventListContract {
    interface View : KodeinAware, Progressable {
        fun onRefresh()

        fun bindLifecycle(lifecycleObserver: LifecycleObserver)

        fun onUpdateEventList(eventList: Paginatable<Event>)

        fun onFailed(error: HttpErrorResponse)
    }

    interface Presenter : BasePresenter {
        /**
         * When the caller gives no page, a fresh default PageRequestParam is used.
         */
        fun fetchEvent(type: EventListParamType, param: PageRequestParam = PageRequestParam())
    }

}
