/*
 * Loads a page of events and passes the outcome to the view. The facade result is tied to this
 * observer's lifecycle and shown with the view's progress indicator. It ends either in the event
 * list or in an HTTP error parsed with the JSON parser. onResult only asks the view to refresh.
 */
package com.mellatro.academia.ui.eventlist

import androidx.lifecycle.Lifecycle
import com.mellatro.academia.extension.toHttpError
import com.mellatro.academia.extension.withProgress
import com.mellatro.academia.params.EventListParamType
import com.mellatro.academia.params.PageRequestParam
import com.mellatro.academia.usecase.EventFacade
import com.mellatro.academia.util.json.JsonParser
import com.mellatro.academia.util.observer.RxLifecycleObserver
import com.trello.rxlifecycle3.kotlin.bindUntilEvent
import io.reactivex.rxkotlin.subscribeBy
import org.kodein.di.Kodein
import org.kodein.di.generic.instance

class EventListPresenter(val view: EventListContract.View) : RxLifecycleObserver(), EventListContract.Presenter {

    override val kodein: Kodein = view.kodein

    private val eventFacade: EventFacade by instance()
    private val parser: JsonParser by instance()

    /**
     * The presenter registers with the view's lifecycle as it is built, so the ON_DESTROY binding
     * below can take effect.
     */
    init { view.bindLifecycle(this) }

    override fun fetchEvent(type: EventListParamType, param: PageRequestParam) {
        // The subscription ends at ON_DESTROY, so no callback reaches the view after it is
        // destroyed.
        eventFacade.get(type, param)
            .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
            .withProgress(view)
            .subscribeBy(
                onError = {
                    view.onFailed(it.toHttpError(parser))
                },
                onSuccess = {
                    view.onUpdateEventList(it)
                }
            )
    }

    fun onResult() {
        view.onRefresh()
    }

}
