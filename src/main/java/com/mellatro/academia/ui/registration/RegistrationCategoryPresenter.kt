/*
 * Loads the selectable tags for the view behind a progress indicator and saves the user's chosen
 * tags as a list of ids. Results and parsed errors go back to the view, and both requests are tied
 * to this presenter's lifecycle.
 */
package com.mellatro.academia.ui.registration

import com.mellatro.academia.extension.toHttpError
import com.mellatro.academia.extension.withProgress
import com.mellatro.academia.model.Tag
import com.mellatro.academia.usecase.UserFacade
import com.mellatro.academia.util.json.JsonParser
import com.mellatro.academia.util.observer.RxLifecycleObserver
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import io.reactivex.rxkotlin.subscribeBy
import org.kodein.di.generic.instance

class RegistrationCategoryPresenter(private val view: RegistrationTagContract.View) :
        RxLifecycleObserver(),
        RegistrationTagContract.Presenter {

    override val kodein = view.kodein

    private val userFacade by instance<UserFacade>()
    private val parser by instance<JsonParser>()

    init {
        view.bindLifecycle(this)
    }

    override fun getTags() {
        userFacade.getTags()
                .bindToLifecycle(this)
                .withProgress(view)
                .subscribeBy(
                        onError = { view.onFailed(it.toHttpError(parser)) },
                        onSuccess = { view.refreshTags(it) })
    }

    override fun doRegistration(id: Long, tags: List<Tag>) {
        // Only the tag ids are sent. An empty selection still makes the update request, just with
        // no ids.
        val ids = tags.map { it.id }
        // Unlike getTags, this call is not wrapped in withProgress, so the view shows no progress
        // while it runs.
        userFacade.updateUserTags(id, ids)
                .bindToLifecycle(this)
                .subscribeBy(
                        onError = { view.onFailed(it.toHttpError(parser)) },
                        onComplete = { view.onComplete() })
    }
}
