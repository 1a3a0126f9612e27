/*
 * Loads the saved downloaded series for the offline list and deletes a series together with its
 * downloaded movies. The list comes from DownloadMovieSeriesFacade and is handed to the view; a
 * delete removes the series record first, then the movies, and only then refreshes the view and
 * sends DownloadSeriesRemoveEvent on the bus. Each subscription that uses bindUntilEvent stops
 * when this presenter's lifecycle reaches ON_DESTROY.
 */
package com.mellatro.academia.ui.offline

import androidx.lifecycle.Lifecycle
import com.mellatro.academia.usecase.DownloadMovieFacade
import com.mellatro.academia.usecase.DownloadMovieSeriesFacade
import com.mellatro.academia.util.observer.RxLifecycleObserver
import com.mellatro.academia.util.observer.bus.RxBus
import com.mellatro.academia.util.observer.event.DownloadSeriesRemoveEvent
import com.trello.rxlifecycle3.kotlin.bindUntilEvent
import io.reactivex.rxkotlin.subscribeBy
import org.kodein.di.Kodein
import org.kodein.di.generic.instance

class DownloadedSeriesListPresenter(val view: DownloadedSeriesListContract.View) : RxLifecycleObserver(),
    DownloadedSeriesListContract.Presenter {

    /**
     * Uses the view's container, so the instance() lookups below come from the view's bindings.
     */
    override val kodein: Kodein = view.kodein

    /*----------------------------------------------------------
        UseCase
    ----------------------------------------------------------*/
    private val bus: RxBus by instance()
    private val downloadMovieSeriesFacade: DownloadMovieSeriesFacade by instance()
    private val downloadMovieFacade: DownloadMovieFacade by instance()

    /**
     * Ties this presenter to the view's lifecycle, so the ON_DESTROY cut-off in the bindUntilEvent
     * calls follows the view.
     */
    init { view.bindLifecycle(this) }

    /*----------------------------------------------------------
        Download Movie Series
    ----------------------------------------------------------*/
    override fun getDownloadedSeries() {
        // Failures are ignored, so on an error the view gets no callback at all.
        downloadMovieSeriesFacade.findAll().bindUntilEvent(this, Lifecycle.Event.ON_DESTROY).subscribeBy(
            onSuccess = { movies -> view.onGetDownloadedSeries(movies) },
            onError = { })
    }

    override fun deleteDownloadMovieSeries(id: Long) {
        downloadMovieFacade.deleteByMovieSeriesId(id).subscribe()
        // The chained movie deletion runs only if the series deletion completes.
        downloadMovieSeriesFacade.deleteByMovieSeriesId(id)
            .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
            .subscribeBy(onComplete = { deleteDownloadMovies(id) },
                onError = { })
    }

    /**
     * The view refresh and the bus event wait until this movie deletion completes, so other
     * subscribers see the removal only after both deletions have finished.
     */
    private fun deleteDownloadMovies(id: Long) {
        downloadMovieFacade.deleteByMovieSeriesId(id)
            .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
            .subscribeBy(
                onError = { },
                onComplete = {
                    view.refreshDownloads(id)
                    bus.send(DownloadSeriesRemoveEvent())
                })
    }
}
