/*
 * Fetches muted users page by page, and removes mutes, for the signed-in user through UserFacade.
 * Each request is bound until ON_DESTROY, shows progress on the view while it runs, and reports
 * its result or a parsed HTTP error back to the view.
 */
package com.mellatro.academia.ui.settings.mute

import androidx.lifecycle.Lifecycle
import com.mellatro.academia.extension.toHttpError
import com.mellatro.academia.extension.withProgress
import com.mellatro.academia.params.PageRequestParam
import com.mellatro.academia.usecase.UserFacade
import com.mellatro.academia.util.json.JsonParser
import com.mellatro.academia.util.observer.RxLifecycleObserver
import com.mellatro.academia.util.user.AcademiaUserManager
import com.trello.rxlifecycle3.kotlin.bindUntilEvent
import io.reactivex.rxkotlin.subscribeBy
import org.kodein.di.Kodein
import org.kodein.di.generic.instance

class MuteListPresenter(
    val view: MuteListContract.View
) : RxLifecycleObserver(), MuteListContract.Presenter {

    /**
     * UserFacade, JsonParser and the user manager are resolved from the view's container, so the
     * presenter shares the view's dependencies.
     */
    override val kodein: Kodein = view.kodein
    private val userFacade by instance<UserFacade>()
    private val parser by instance<JsonParser>()
    private val manager by instance<AcademiaUserManager>()

    /**
     * Registers on the view's lifecycle so the bindUntilEvent calls below receive ON_DESTROY.
     */
    init { view.bindLifecycle(this) }

    override fun fetchMuteUser(param: PageRequestParam) {
        // If the signed-in user has no id, 0 is sent as the owner id.
        userFacade.getMutedUsers(manager.authUser.id ?: 0L, param)
            .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
            .withProgress(view)
            .subscribeBy(
                onSuccess = {
                    view.onUpdateMuteList(it)
                },
                onError = {
                    view.onFailed(it.toHttpError(parser))
                }
            )
    }

    /**
     * A successful delete sends nothing to the view. Only failures reach onFailed.
     */
    override fun deleteMuteUser(targetUserId: Long) {
        userFacade.deleteMute(manager.authUser.id ?: 0L, targetUserId)
            .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
            .withProgress(view)
            .subscribeBy(
                onError = {
                    view.onFailed(it.toHttpError(parser))
                },
                onComplete = {
                }
            )
    }
}
