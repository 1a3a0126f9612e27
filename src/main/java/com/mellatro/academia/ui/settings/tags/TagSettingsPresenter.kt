/*
 * Presenter that loads the tag list into the view and saves a user's chosen tag ids, turning any
 * failure into an HTTP error parsed with the JSON parser. It registers itself with the view's
 * lifecycle on creation, so each call's subscription is bound to that lifecycle. Both dependencies
 * come from the view's Kodein container.
 */
package com.mellatro.academia.ui.settings.tags

import com.mellatro.academia.extension.toHttpError
import com.mellatro.academia.extension.withProgress
import com.mellatro.academia.usecase.UserFacade
import com.mellatro.academia.util.json.JsonParser
import com.mellatro.academia.util.observer.RxLifecycleObserver
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import io.reactivex.rxkotlin.subscribeBy
import org.kodein.di.Kodein
import org.kodein.di.generic.instance

class TagSettingsPresenter(
    private val view: TagSettingsContract.View
) : RxLifecycleObserver(), TagSettingsContract.Presenter {

    /**
     * The container is taken from the view, so the properties below resolve from the view's
     * bindings on first access.
     */
    override val kodein: Kodein = view.kodein

    private val userFacade: UserFacade by instance()
    private val parser: JsonParser by instance()

    init {
        // Without this registration, bindToLifecycle(this) would have no lifecycle events to end
        // subscriptions on.
        view.bindLifecycle(this)
    }

    override fun getTags() {
        userFacade.getTags()
            .bindToLifecycle(this)
            .withProgress(view)
            .subscribeBy(
                onError = { view.onFailed(it.toHttpError(parser)) },
                onSuccess = { view.refreshTags(it) }
            )
    }

    /**
     * Unlike getTags, no progress indicator is shown; a successful save reaches the view only when
     * showComplete is true.
     */
    override fun registerTags(id: Long, tagIds: List<Long>, showComplete: Boolean) {
        userFacade.updateUserTags(id, tagIds)
            .bindToLifecycle(this)
            .subscribeBy(
                onError = { view.onFailed(it.toHttpError(parser)) },
                onComplete = {
                    if (showComplete) {
                        view.showComplete()
                    }
                }
            )
    }
}
