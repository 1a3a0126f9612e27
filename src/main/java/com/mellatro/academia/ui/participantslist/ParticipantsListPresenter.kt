package com.mellatro.academia.ui.participantslist

import com.mellatro.academia.extension.withProgress
import com.mellatro.academia.extension.toHttpError
import com.mellatro.academia.params.PageRequestParam
import com.mellatro.academia.usecase.EventFacade
import com.mellatro.academia.util.json.JsonParser
import com.mellatro.academia.util.observer.RxLifecycleObserver
import androidx.lifecycle.Lifecycle
import com.trello.rxlifecycle3.kotlin.bindUntilEvent
import io.reactivex.rxkotlin.subscribeBy
import org.kodein.di.Kodein
import org.kodein.di.generic.instance

/**
 * Loads one page of an event's participants through the event facade and passes the result or a
 * parsed HTTP error to the view. The constructor registers the presenter on the view's lifecycle.
 * That lets each request be disposed at ON_DESTROY. The dependency container is shared with the
 * view.
 */
class ParticipantsListPresenter(
    val view: ParticipantsListContract.View
) : RxLifecycleObserver(), ParticipantsListContract.Presenter {

    override val kodein: Kodein = view.kodein

    private val eventFacade: EventFacade by instance()
    private val parser: JsonParser by instance()

    init {
        view.bindLifecycle(this)
    }

    override fun fetchParticipants(eventId: Long, param: PageRequestParam) {
        // An id of 0 means no event, so nothing is requested, no progress is shown and the view
        // gets no callback.
        if (eventId == 0L) return

        // Disposing at ON_DESTROY stops callbacks from reaching a destroyed view. Errors are
        // converted with the JSON parser before onFailed is called.
        eventFacade.participants(eventId, param)
            .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
            .withProgress(view, param)
            .subscribeBy(
                onError = { throwable -> view.onFailed(throwable.toHttpError(parser)) },
                onSuccess = { response -> view.onUpdateParticipantsList(response) }
            )
    }
}
