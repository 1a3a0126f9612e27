/*
 * Pairs a participants-list presenter, which fetches one page of an event's participants, with a
 * view that receives that page or an HTTP error and binds lifecycle observers.
 */
package com.mellatro.academia.ui.participantslist

import androidx.lifecycle.LifecycleObserver
import com.mellatro.academia.model.HttpErrorResponse
import com.mellatro.academia.model.User
import com.mellatro.academia.params.PageRequestParam
import com.mellatro.academia.params.Paginatable
import com.mellatro.academia.ui.common.BasePresenter
import com.mellatro.academia.ui.common.Progressable
import org.kodein.di.KodeinAware

interface ParticipantsListContract {
    interface Presenter : BasePresenter {
        /**
         * Omitting param sends a default-built PageRequestParam.
         */
        fun fetchParticipants(eventId: Long, param: PageRequestParam = PageRequestParam())
    }

    interface View : KodeinAware, Progressable {
        /**
         * The page's next value drives the adapter's loading row.
         */
        fun onUpdateParticipantsList(list : Paginatable<User>)
        fun onFailed(error: HttpErrorResponse)
        fun bindLifecycle(observer: LifecycleObserver)
    }
}
