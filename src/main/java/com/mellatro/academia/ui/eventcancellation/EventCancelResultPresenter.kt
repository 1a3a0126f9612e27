/*
 * Loads a single event through EventFacade and reports the result to its view. At construction it
 * registers itself on the view's lifecycle. It ties the request to ON_DESTROY so the request ends
 * with the screen, wraps the request in the view's progress display, and turns errors into
 * HttpErrorResponse with the injected JsonParser.
 */
package com.mellatro.academia.ui.eventcancellation

import androidx.lifecycle.Lifecycle

import com.mellatro.academia.extension.toHttpError
import com.mellatro.academia.extension.withProgress
import com.mellatro.academia.usecase.EventFacade
import com.mellatro.academia.util.json.JsonParser
import com.mellatro.academia.util.observer.RxLifecycleObserver
import com.trello.rxlifecycle3.kotlin.bindUntilEvent

import io.reactivex.rxkotlin.subscribeBy

import org.kodein.di.Kodein
import org.kodein.di.generic.instance

class EventCancelResultPresenter(
        val view: EventCancelResultContract.View
) : RxLifecycleObserver(), EventCancelResultContract.Presenter {

    /**
     * Reuses the view's Kodein container, so both instance() lookups below resolve from it.
     */
    override val kodein: Kodein = view.kodein

    private val eventFacade: EventFacade by instance()
    private val parser: JsonParser by instance()

    /**
     * Registration must happen before getEvent, because bindUntilEvent watches this observer for
     * ON_DESTROY.
     */
    init { view.bindLifecycle(this) }

    override fun getEvent(eventId: Long) {
        eventFacade.get(eventId)
                .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
                .withProgress(view)
                .subscribeBy(
                        onSuccess = { event -> view.onGetEvent(event) },
                        onError = { e -> view.onFailed(e.toHttpError(parser)) }
                )
    }
}
