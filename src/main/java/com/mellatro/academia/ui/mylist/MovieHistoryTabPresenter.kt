/*
 * Loads paged "viewing" and history video lists and adds or updates favorites, passing each result
 * or converted HTTP error back to the view. The facades and parser are resolved from the view's
 * Kodein container, and the uid comes from the user manager. In init the presenter registers
 * itself on the view's lifecycle, and bindToLifecycle ties every request to that lifecycle. Both
 * fetch methods deliver their results through onUpdateViewing.
 */
package com.mellatro.academia.ui.mylist

import com.mellatro.academia.extension.toHttpError
import com.mellatro.academia.extension.withProgress
import com.mellatro.academia.model.VideoSeries
import com.mellatro.academia.params.PageRequestParam
import com.mellatro.academia.usecase.FavoriteFacade
import com.mellatro.academia.usecase.VideosFacade
import com.mellatro.academia.util.json.JsonParser
import com.mellatro.academia.util.observer.RxLifecycleObserver
import com.mellatro.academia.util.user.AcademiaUserManager
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import io.reactivex.rxkotlin.subscribeBy
import org.kodein.di.Kodein
import org.kodein.di.generic.instance

class MovieHistoryTabPresenter(val view: MovieHistoryTabContract.View) : RxLifecycleObserver(), MovieHistoryTabContract.Presenter {
    /**
     * The instance() delegates below resolve from this container, so it must come from the view
     * before any facade is used.
     */
    override val kodein: Kodein = view.kodein

    private val parser: JsonParser by instance()
    private val videosFacade: VideosFacade by instance()
    private val favoriteFacade: FavoriteFacade by instance()
    private val manager: AcademiaUserManager by instance()

    /**
     * Read from the manager on every call, so favorites go to whichever user is current at that
     * moment.
     */
    private val uid get() = manager.self.uid

    init {
        // bindToLifecycle(this) depends on this registration to end subscriptions with the view's
        // lifecycle.
        view.bindLifecycle(this)
    }

    override fun fetchViewing(param: PageRequestParam) {
        videosFacade.viewing(param)
                .bindToLifecycle(this)
                .withProgress(view, param)
                .subscribeBy(
                        onError = { view.onFailed(it.toHttpError(parser)) },
                        onSuccess = { view.onUpdateViewing(it) }
                )
    }

    override fun fetchHistories(param: PageRequestParam) {
        videosFacade.histories(param)
                .bindToLifecycle(this)
                .withProgress(view, param)
                .subscribeBy(
                        onError = { view.onFailed(it.toHttpError(parser)) },
                        onSuccess = { view.onUpdateViewing(it) }
                )
    }

    override fun addFavorite(series: VideoSeries) {
        favoriteFacade.register(uid, series)
                .bindToLifecycle(this)
                .subscribeBy(
                        onError = { view.onFailed(it.toHttpError(parser)) },
                        onComplete = { view.onCompleteFavorite(true) }
                )
    }

    override fun deleteFavorite(series: VideoSeries) {
        // Removal goes through update with a true flag, not a separate delete call; on completion
        // the view is told the favorite state is now false.
        favoriteFacade.update(uid, series, true)
                .bindToLifecycle(this)
                .subscribeBy(
                        onError = { view.onFailed(it.toHttpError(parser)) },
                        onComplete = { view.onCompleteFavorite(false) }
                )
    }
}
