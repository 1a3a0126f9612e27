/*
 * Loads the registered profile for the debug menu and passes the result or the error to the view.
 * The constructor registers the presenter with the view's lifecycle, and getRegisterProfile binds
 * its subscription to that lifecycle. Errors are turned into an HttpErrorResponse with the
 * injected parser.
 */
package com.mellatro.academia.ui.settings

import com.mellatro.academia.extension.toHttpError
import com.mellatro.academia.usecase.NPUserFacade
import com.mellatro.academia.util.json.JsonParser
import com.mellatro.academia.util.observer.RxLifecycleObserver
import com.trello.rxlifecycle3.kotlin.bindToLifecycle

import io.reactivex.rxkotlin.subscribeBy

import org.kodein.di.generic.instance

class DebugMenuPresenter(
    private val view: DebugMenuContract.View
) : RxLifecycleObserver(), DebugMenuContract.Presenter {
    /**
     * Both injected fields resolve from the view's Kodein, so the view must supply it before
     * either one is used.
     */
    override val kodein = view.kodein

    private val npUserFacade: NPUserFacade by instance()
    private val parser: JsonParser by instance()

    init {
        view.bindLifecycle(this)
    }

    override fun getRegisterProfile() {
        npUserFacade.getRegisterProfile()
            .bindToLifecycle(this).subscribeBy(
                onError = { view.onFailed(it.toHttpError(parser)) },
                onSuccess = { view.gotoRegisterProfile(it) }
            )
    }
}
