/*
 * Loads one page of professors in a given sort order and hands the view either the result or a
 * parsed HTTP error. The view supplies both the Kodein container that the lazy JsonParser and
 * ProfessorsFacade lookups resolve from and the lifecycle that bounds each request.
 */
package com.mellatro.academia.ui.professorlist

import com.mellatro.academia.extension.toHttpError
import com.mellatro.academia.extension.withProgress
import com.mellatro.academia.params.PageRequestParam
import com.mellatro.academia.params.ProfessorSortType
import com.mellatro.academia.usecase.ProfessorsFacade
import com.mellatro.academia.util.json.JsonParser
import com.mellatro.academia.util.observer.RxLifecycleObserver
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import io.reactivex.rxkotlin.subscribeBy
import org.kodein.di.generic.instance

class ProfessorListPresenter(private val view: ProfessorListContract.View) : RxLifecycleObserver(),
    ProfessorListContract.Presenter {

    override val kodein = view.kodein
    private val parser by instance<JsonParser>()
    private val professorFacade by instance<ProfessorsFacade>()

    init {
        // Registering here lets the view's lifecycle events reach this observer, and the
        // bindToLifecycle call below relies on those events to end requests.
        view.bindLifecycle(this)
    }

    override fun fetchProfessors(
        sortType: ProfessorSortType,
        param: PageRequestParam
    ) {
        professorFacade.get(sortType, param)
            .bindToLifecycle(this)
            .withProgress(view, param)
            .subscribeBy(
                onError = { view.onFailed(it.toHttpError(parser)) },
                onSuccess = { view.onUpdateProfessors(it) }
            )
    }
}
