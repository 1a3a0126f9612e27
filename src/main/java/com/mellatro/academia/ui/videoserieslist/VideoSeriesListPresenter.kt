/*
 * Loads paged video-series lists from VideosFacade and pushes them into the view. Every fetch uses
 * the same chain: the facade call is bound to this presenter's lifecycle and wrapped with the
 * view's progress handling. Success goes to a view callback, and any error is converted with the
 * injected JsonParser and sent to onFailed. Construction already uses the view's Kodein and
 * bindLifecycle, so the view must provide both before the presenter is created.
 */
package com.mellatro.academia.ui.videoserieslist

import com.mellatro.academia.extension.toHttpError
import com.mellatro.academia.extension.withProgress
import com.mellatro.academia.params.PageRequestParam
import com.mellatro.academia.usecase.VideosFacade
import com.mellatro.academia.util.json.JsonParser
import com.mellatro.academia.util.observer.RxLifecycleObserver
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import io.reactivex.rxkotlin.subscribeBy
import org.kodein.di.Kodein
import org.kodein.di.generic.instance

class VideoSeriesListPresenter(
    private val view: VideoSeriesListContract.View
) : RxLifecycleObserver(), VideoSeriesListContract.Presenter {

    /**
     * Both are resolved from the kodein below when first used.
     */
    private val videosFacade: VideosFacade by instance()
    private val parser: JsonParser by instance()

    /**
     * The view's container supplies the bindings for the delegates above.
     */
    override val kodein: Kodein = view.kodein

    init {
        // Registers this observer with the view's lifecycle, so that bindToLifecycle(this) in each
        // fetch receives lifecycle events.
        view.bindLifecycle(this)
    }

    /**
     * VideoSeriesListPresenter$$OnActivityResult calls this for the MOOC player request code,
     * which reloads the archive list.
     */
    fun onResult() = refreshArchiveEventMovies()

    /**
     * Appends the requested page through addEventMovies, and param also goes to withProgress.
     */
    override fun fetchArchiveEventMovies(param: PageRequestParam) {
        videosFacade.events(param)
                .bindToLifecycle(this)
                .withProgress(view, param)
                .subscribeBy(
                        onSuccess = view::addEventMovies,
                        onError = { view.onFailed(it.toHttpError(parser)) }
                )
    }

    /**
     * Starts from a default PageRequestParam whatever was loaded before, and passes the result to
     * refreshEventMovies instead of appending it.
     */
    override fun refreshArchiveEventMovies() {
        val param = PageRequestParam()
        videosFacade.events(param)
                .bindToLifecycle(this)
                .withProgress(view, param)
                .subscribeBy(
                        onSuccess = view::refreshEventMovies,
                        onError = { view.onFailed(it.toHttpError(parser)) }
                )
    }

    /**
     * fetchMoocs, fetchPersonalized and fetchTrending differ only in the facade call; all three
     * hand their page to addVideoSeries.
     */
    override fun fetchMoocs(param: PageRequestParam) {
        videosFacade.moocs(param)
                .bindToLifecycle(this)
                .withProgress(view, param)
                .subscribeBy(
                        onSuccess = view::addVideoSeries,
                        onError = { view.onFailed(it.toHttpError(parser)) }
                )
    }

    override fun fetchPersonalized(param: PageRequestParam) {
        videosFacade.personalized(param)
                .bindToLifecycle(this)
                .withProgress(view, param)
                .subscribeBy(
                        onSuccess = view::addVideoSeries,
                        onError = { view.onFailed(it.toHttpError(parser)) }
                )
    }

    override fun fetchTrending(param: PageRequestParam) {
        videosFacade.trending(param)
                .bindToLifecycle(this)
                .withProgress(view, param)
                .subscribeBy(
                        onSuccess = view::addVideoSeries,
                        onError = { view.onFailed(it.toHttpError(parser)) }
                )
    }

    /**
     * Loads a single featured category by id, with no page param, so withProgress receives only
     * the view.
     */
    override fun fetchFeatured(featuredCategoryId: Long) {
        videosFacade.featured(featuredCategoryId)
                .bindToLifecycle(this)
                .withProgress(view)
                .subscribeBy(
                        onSuccess = view::addFeaturedSeries,
                        onError = { view.onFailed(it.toHttpError(parser)) }
                )
    }
}
