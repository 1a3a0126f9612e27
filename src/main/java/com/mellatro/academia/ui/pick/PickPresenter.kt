/*
 * Sends a pick of a URL with a comment on behalf of the signed-in user and reports the result back
 * to the view. The presenter attaches itself to the view's lifecycle when it is built and takes
 * its collaborators from the view's Kodein container. Each request runs through lifecycle binding
 * and progress display, then ends in either onComplete or onFailed.
 */
package com.mellatro.academia.ui.pick

import androidx.lifecycle.LifecycleObserver
import com.mellatro.academia.extension.toHttpError
import com.mellatro.academia.extension.withProgress
import com.mellatro.academia.usecase.NPUserFacade
import com.mellatro.academia.util.json.JsonParser
import com.mellatro.academia.util.observer.RxLifecycleObserver
import com.mellatro.academia.util.user.AcademiaUserManager
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import io.reactivex.rxkotlin.subscribeBy
import org.kodein.di.Kodein
import org.kodein.di.generic.instance

class PickPresenter(
    private val view: PickContract.View
) : RxLifecycleObserver(),
    PickContract.Presenter {

    /**
     * The lazy instance() delegates below resolve through this container, so it must come from the
     * view before any of them is read.
     */
    override val kodein: Kodein = view.kodein

    private val parser: JsonParser by instance()
    private val npUserFacade: NPUserFacade by instance()
    private val manager: AcademiaUserManager by instance()

    init {
        // This registers the presenter as an observer of the view's lifecycle, which gives
        // bindToLifecycle(this) the events it needs to end an in-flight request.
        view.bindLifecycle(this)
    }

    override fun pick(url: String, comment: String) {
        val self = manager.self
        // The user id is read at call time, so a pick always uses whoever is signed in at that
        // moment. Errors are parsed into an HttpErrorResponse before they reach the view.
        npUserFacade
            .pick(
                userId = self.uid,
                url = url,
                comment = comment
            )
            .bindToLifecycle(this)
            .withProgress(view)
            .subscribeBy(
                onError = { error ->
                    view.onFailed(
                        error.toHttpError(parser)
                    )
                },
                onSuccess = { view.onComplete(it) }
            )
    }
}
