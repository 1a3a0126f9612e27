/*
 * Fetches a single event for the application result screen and passes either the event or an HTTP
 * error parsed from the failure to the view.
 */
package com.mellatro.academia.ui.eventapplication

import androidx.lifecycle.Lifecycle
import com.mellatro.academia.extension.toHttpError
import com.mellatro.academia.extension.withProgress
import com.mellatro.academia.usecase.EventFacade
import com.mellatro.academia.util.json.JsonParser
import com.mellatro.academia.util.observer.RxLifecycleObserver
import com.trello.rxlifecycle3.kotlin.bindUntilEvent
import io.reactivex.rxkotlin.subscribeBy
import org.kodein.di.generic.instance

class EventApplyResultPresenter(
    val view: EventApplyResultContract.View
) : RxLifecycleObserver(), EventApplyResultContract.Presenter {
    /**
     * Both injected fields below resolve from this container, which is taken from the view.
     */
    override val kodein = view.kodein

    private val eventFacade by instance<EventFacade>()
    private val parser by instance<JsonParser>()

    /**
     * Registers this observer with the view's lifecycle. The ON_DESTROY binding in getEvent relies
     * on this to drop a pending request.
     */
    init { view.bindLifecycle(this) }

    override fun getEvent(eventId: Long) {
        eventFacade.get(eventId)
            .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
            .withProgress(view)
            .subscribeBy(
                onError = { throwable ->
                    view.onFailed(throwable.toHttpError(parser))
                },
                onSuccess = {
                    view.onGetEvent(it)
                }
            )
    }
}
