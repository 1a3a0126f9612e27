/*
 * Drives the "my list" tab by turning view requests into calls on the injected facades and passing
 * each outcome back to the view. The presenter takes the view's Kodein container, so the JSON
 * parser and the three facades are resolved from it. Every call is bound to this presenter's
 * lifecycle. On failure, the error is mapped with `toHttpError(parser)` and sent to
 * `view.onFailed`. Only the list fetch and the delete show progress on the view.
 */
package com.mellatro.academia.ui.mylist

import com.mellatro.academia.extension.toHttpError
import com.mellatro.academia.extension.withProgress
import com.mellatro.academia.model.Favorite
import com.mellatro.academia.model.User
import com.mellatro.academia.params.PageRequestParam
import com.mellatro.academia.usecase.FavoriteFacade
import com.mellatro.academia.usecase.NPUserFacade
import com.mellatro.academia.usecase.VideosFacade
import com.mellatro.academia.util.json.JsonParser
import com.mellatro.academia.util.observer.RxLifecycleObserver
import com.trello.rxlifecycle3.kotlin.bindToLifecycle

import io.reactivex.rxkotlin.subscribeBy

import org.kodein.di.generic.instance

class MyListTabPresenter(val view: MyListTabContract.View) : RxLifecycleObserver(), MyListTabContract.Presenter {

    override val kodein = view.kodein

    private val parser: JsonParser by instance()
    private val favoriteFacade: FavoriteFacade by instance()
    private val videosFacade: VideosFacade by instance()
    private val npUserFacade: NPUserFacade by instance()

    init {
        // Hands this observer to the view so that the `bindToLifecycle(this)` calls below follow
        // the view's lifecycle.
        view.bindLifecycle(this)
    }

    override fun fetchMyList(user: User, param: PageRequestParam) {
        // Loads one page of the user's favorites with a progress indicator and passes the result
        // to `onUpdateMyList`.
        favoriteFacade.get(user.uid, param)
                .bindToLifecycle(this)
                .withProgress(view)
                .subscribeBy(onError = { view.onFailed(it.toHttpError(parser)) },
                             onSuccess = { view.onUpdateMyList(it) })
    }

    override fun deleteMyList(user: User, favorite: Favorite) {
        // The delete emits no value, so the view is only told that it finished through
        // `onDeletedMyList`.
        favoriteFacade.delete(user.uid, favorite.id)
                .bindToLifecycle(this)
                .withProgress(view)
                .subscribeBy(onError = { view.onFailed(it.toHttpError(parser)) },
                             onComplete = { view.onDeletedMyList() })
    }

    override fun fetchMovieSeries(id: Long) {
        // Runs without a progress indicator, unlike fetch and delete, and hands the loaded series
        // to `myListTransition`.
        videosFacade.series(id)
                .bindToLifecycle(this)
                .subscribeBy(onError = { view.onFailed(it.toHttpError(parser)) },
                             onSuccess = { view.myListTransition(it) })
    }

    override fun updateSelfInfo() {
        // The fetched user is dropped, and the view only gets the `onUpdateSelf` signal.
        npUserFacade.get()
                .bindToLifecycle(this)
                .subscribeBy(onError = { view.onFailed(it.toHttpError(parser)) },
                             onSuccess = { view.onUpdateSelf() })
    }
}
