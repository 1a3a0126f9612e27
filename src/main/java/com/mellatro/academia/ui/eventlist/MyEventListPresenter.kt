/*
 * Loads two event lists in parallel and hands them to the view as one pair: reserved events from
 * the event facade and participated events from the user facade for the current user. The combined
 * request is tied to the view's lifecycle, and failures reach the view as HTTP errors.
 */
package com.mellatro.academia.ui.eventlist

import androidx.lifecycle.Lifecycle
import com.mellatro.academia.extension.toHttpError
import com.mellatro.academia.extension.withProgress
import com.mellatro.academia.model.Event
import com.mellatro.academia.params.EventListParamType
import com.mellatro.academia.params.PageRequestParam
import com.mellatro.academia.params.Paginatable
import com.mellatro.academia.usecase.EventFacade
import com.mellatro.academia.usecase.UserFacade
import com.mellatro.academia.util.json.JsonParser
import com.mellatro.academia.util.observer.RxLifecycleObserver
import com.mellatro.academia.util.user.AcademiaUserManager
import com.trello.rxlifecycle3.kotlin.bindUntilEvent
import io.reactivex.Single
import io.reactivex.functions.BiFunction
import io.reactivex.rxkotlin.subscribeBy
import org.kodein.di.Kodein
import org.kodein.di.generic.instance

class MyEventListPresenter(val view: MyEventListContract.View)
    : RxLifecycleObserver(), MyEventListContract.Presenter {
    /**
     * Dependencies below resolve from the view's container, so the view must be KodeinAware before
     * construction.
     */
    override val kodein: Kodein = view.kodein
    private val userFacade: UserFacade by instance()
    private val eventFacade: EventFacade by instance()
    private val manager: AcademiaUserManager by instance()
    private val parser: JsonParser by instance()
    /**
     * One shared param, so both requests ask for up to 200 items.
     */
    private val param = PageRequestParam(limit = 200)

    /**
     * Registering with the view's lifecycle is what lets bindUntilEvent below react to ON_DESTROY.
     */
    init { view.bindLifecycle(this) }

    override fun fetchEvent() {
        val reservedEvents = eventFacade.get(
                type = EventListParamType.RESERVED,
                param = param
        )

        val participatedEvents = userFacade.participated(
                id = manager.self.uid,
                param = param
        )

        // Zip waits for both requests; if either fails, onError fires once and the other result is
        // dropped. The pair keeps reserved first and participated second.
        Single.zip(
                reservedEvents,
                participatedEvents,
                BiFunction { reserved: Paginatable<Event>, participated: Paginatable<Event> ->
                    Pair(reserved, participated)
                })
                .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
                .withProgress(view)
                .subscribeBy(
                        onError = { view.onFailed(it.toHttpError(parser)) },
                        onSuccess = { view.onUpdateEventList(it) }
                )
    }
}
