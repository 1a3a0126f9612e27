/*
 * Runs the two requests of an event application and reports each outcome to the view. beginConfirm
 * asks EventFacade to begin an application for an event and form and hands the result to
 * view.onUpdateBeginParchase. commitParchase commits with the ids of the event, form and
 * confirmation plus the confirmation's token, sends a purchase tracking event, then calls
 * view.onUpdateCommitParchase. Both requests show progress through the view, stop at ON_DESTROY,
 * and report failures through view.onFailed as an HttpErrorResponse built with the injected
 * parser.
 */
package com.mellatro.academia.ui.eventapplication

import androidx.lifecycle.Lifecycle
import com.mellatro.academia.extension.toHttpError
import com.mellatro.academia.extension.withProgress
import com.mellatro.academia.model.Event
import com.mellatro.academia.model.EventApplicationConfirmation
import com.mellatro.academia.model.EventApplicationForm
import com.mellatro.academia.model.HttpErrorResponse
import com.mellatro.academia.usecase.EventFacade
import com.mellatro.academia.usecase.TrackerFacade
import com.mellatro.academia.util.json.JsonParser
import com.mellatro.academia.util.observer.RxLifecycleObserver
import com.mellatro.academia.util.tracking.log.PurchaseEvent
import com.trello.rxlifecycle3.kotlin.bindUntilEvent
import io.reactivex.rxkotlin.subscribeBy
import org.kodein.di.Kodein
import org.kodein.di.generic.instance
import timber.log.Timber

class EventApplyPresenter(val view: EventApplyContract.View)
    : RxLifecycleObserver(), EventApplyContract.Presenter {

    /**
     * The `by instance()` properties below resolve from this container, so the presenter uses the
     * same bindings as its view.
     */
    override val kodein: Kodein = view.kodein

    private val eventFacade: EventFacade by instance()
    private val trackerFacade: TrackerFacade by instance()
    private val parser: JsonParser by instance()

    /**
     * Registers this observer with the view's lifecycle, which the bindUntilEvent calls rely on
     * when they pass this presenter as the lifecycle source.
     */
    init { view.bindLifecycle(this) }

    override fun beginConfirm(eventId: Long, formId: Long) {
        eventFacade.begin(eventId, formId)
            .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
            .withProgress(view)
            .subscribeBy(
                onSuccess = view::onUpdateBeginParchase,
                onError = { view.onFailed(it.toHttpError(parser)) }
            )
    }

    override fun commitParchase(event: Event,
                                form: EventApplicationForm,
                                confirmation: EventApplicationConfirmation) {
        // A missing value ends the call with an empty HttpErrorResponse sent to onFailed, and no
        // commit request is made.
        if (event.id == null ||
            form.id == null ||
            confirmation.id == null ||
            confirmation.token == null) {
            view.onFailed(HttpErrorResponse())
            return
        }

        eventFacade.commit(
            id = event.id,
            formId = form.id,
            applicationId = confirmation.id,
            token = confirmation.token
        ).bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
            .withProgress(view)
            .subscribeBy(
                onComplete = {
                    trackerFacade.send(PurchaseEvent.from(event, form, confirmation))
                    view.onUpdateCommitParchase()
                },
                onError = {
                    view.onFailed(it.toHttpError(parser))
                    Timber.e(it)
                }
            )
    }
}
