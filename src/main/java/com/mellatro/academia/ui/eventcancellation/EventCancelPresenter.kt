/*
 * Sends a cancellation request for one event and passes the outcome to the view. Its Kodein
 * container is the view's, so the facade and JSON parser are resolved from there. The init block
 * subscribes it to the view's lifecycle, and the request's binding to ON_DESTROY depends on that.
 */
package com.mellatro.academia.ui.eventcancellation

import androidx.lifecycle.Lifecycle
import com.mellatro.academia.extension.toHttpError
import com.mellatro.academia.extension.withProgress
import com.mellatro.academia.model.Event
import com.mellatro.academia.model.HttpErrorResponse
import com.mellatro.academia.usecase.EventFacade
import com.mellatro.academia.util.json.JsonParser
import com.mellatro.academia.util.observer.RxLifecycleObserver
import com.trello.rxlifecycle3.kotlin.bindUntilEvent
import io.reactivex.rxkotlin.subscribeBy
import org.kodein.di.Kodein
import org.kodein.di.generic.instance
import timber.log.Timber

class EventCancelPresenter(val view: EventCancelContract.View) :
    RxLifecycleObserver(),
    EventCancelContract.Presenter {

    override val kodein: Kodein = view.kodein

    private val eventFacade: EventFacade by instance()
    private val parser: JsonParser by instance()

    init { view.bindLifecycle(this) }

    override fun eventCancellation(event: Event) {
        val formsId = event.forms?.firstOrNull()?.id
        // A missing event, form or application id ends the call with an empty HttpErrorResponse,
        // before any request is made or progress is shown.
        if (event.id == null || formsId == null) {
            view.onFailed(HttpErrorResponse())
            return
        }
        val applicationId = event.application?.id
        if (applicationId == null) {
            view.onFailed(HttpErrorResponse())
            return
        }
        // withProgress receives the view as a Progressable. Failures are converted with the parser
        // before they reach onFailed and are then logged.
        eventFacade.cancel(event.id!!, formsId, applicationId)
            .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
            .withProgress(view)

            .subscribeBy(
                onError = {
                    view.onFailed(it.toHttpError(parser))
                    Timber.e(it)
                },
                onComplete = {
                    view.onUpdateCancellation()
                }
            )
    }
}
