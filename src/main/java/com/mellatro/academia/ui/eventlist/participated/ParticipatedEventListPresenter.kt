/*
 * Loads the events a user took part in through UserFacade and passes each result or error back to
 * the view. The Kodein container comes from the view, and the presenter registers itself as a
 * lifecycle observer on construction, so every request is bound to end on ON_DESTROY.
 */
package com.mellatro.academia.ui.eventlist.participated

import androidx.lifecycle.Lifecycle
import com.mellatro.academia.extension.toHttpError
import com.mellatro.academia.extension.withProgress
import com.mellatro.academia.params.PageRequestParam
import com.mellatro.academia.usecase.UserFacade
import com.mellatro.academia.util.json.JsonParser
import com.mellatro.academia.util.observer.RxLifecycleObserver
import com.trello.rxlifecycle3.kotlin.bindUntilEvent
import io.reactivex.rxkotlin.subscribeBy
import org.kodein.di.generic.instance

/**
 * 参加イベントリスト  Presenter
 */
class ParticipatedEventListPresenter(
    val view: ParticipatedEventListContract.View
) : RxLifecycleObserver(), ParticipatedEventListContract.Presenter {

    override val kodein = view.kodein

    private val userFacade: UserFacade by instance()
    private val parser: JsonParser by instance()

    /**
     * Registration happens at construction so bindUntilEvent has lifecycle events to observe
     * before the first fetchEvent call.
     */
    init { view.bindLifecycle(this) }

    override fun fetchEvent(id: Long, param: PageRequestParam) {
        // Errors are turned into HttpErrorResponse with the injected JsonParser before reaching
        // onFailed, and the view itself is handed to withProgress.
        userFacade.participated(id, param)
            .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
            .withProgress(view)
            .subscribeBy(
                onError = { view.onFailed(it.toHttpError(parser)) },
                onSuccess = view::onUpdateEventList
            )
    }
}
