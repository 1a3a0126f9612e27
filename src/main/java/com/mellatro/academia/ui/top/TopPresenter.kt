/*
 * Fetches user, notification and own-profile data through injected facades and reports back to the
 * view. Each request is bound to this presenter's lifecycle with bindToLifecycle. Any failure is
 * converted with the JSON parser into an HttpErrorResponse and passed to view.onFailed.
 */
package com.mellatro.academia.ui.top

import com.mellatro.academia.extension.toHttpError
import com.mellatro.academia.usecase.NPUserFacade
import com.mellatro.academia.usecase.NotificationFacade
import com.mellatro.academia.usecase.UserFacade
import com.mellatro.academia.util.json.JsonParser
import com.mellatro.academia.util.observer.RxLifecycleObserver
import com.trello.rxlifecycle3.kotlin.bindToLifecycle

import io.reactivex.rxkotlin.subscribeBy

import org.kodein.di.Kodein
import org.kodein.di.generic.instance

class TopPresenter(private val view: TopContract.View) : RxLifecycleObserver(),
    TopContract.Presenter {
    /**
     * Reuses the view's container, so the facades below resolve from the bindings the view
     * supplies.
     */
    override val kodein: Kodein = view.kodein

    private val notificationFacade by instance<NotificationFacade>()
    private val userFacade by instance<UserFacade>()
    private val parser by instance<JsonParser>()
    private val npUserFacade by instance<NPUserFacade>()

    init {
        // Registers this presenter with the view's lifecycle, the same object every
        // bindToLifecycle(this) call below binds to.
        view.bindLifecycle(this)
    }

    fun onResult() {
        view.onUpdateSelf()
    }

    override fun updateAuthUser() {
        // Only failures are reported; a successful update gives the view no callback.
        userFacade.updateAuthUser()
            .bindToLifecycle(this)
            .subscribeBy(
                onError = {
                    view.onFailed(it.toHttpError(parser))
                }
            )
    }


    override fun updateNotificationStatus() {
        notificationFacade.getStatus()
            .bindToLifecycle(this)
            .subscribeBy(
                onSuccess = {
                    view.updateNotification(it)
                },
                onError = {
                    view.onFailed(it.toHttpError(parser))
                }
            )
    }

    override fun updateSelfInfo() {
        npUserFacade.get()
            .bindToLifecycle(this)
            .subscribeBy(
                onSuccess = {
                    view.onUpdateSelf()
                },
                onError = {
                    view.onFailed(it.toHttpError(parser))
                }
            )
    }


}
