/*
 * Loads a professor's summary for the view and records a browse event once it arrives. The
 * presenter takes its dependencies from the view's container and binds itself to the view's
 * lifecycle when constructed. fetchSummary ties the request to that lifecycle and shows progress
 * on the view while it runs. It hands failures to the view as HTTP errors and successes as the
 * summary.
 */
package com.mellatro.academia.ui.professor

import com.mellatro.academia.extension.toHttpError
import com.mellatro.academia.extension.withProgress
import com.mellatro.academia.model.ProfessorInfo
import com.mellatro.academia.usecase.ProfessorsFacade
import com.mellatro.academia.usecase.TrackerFacade
import com.mellatro.academia.util.json.JsonParser
import com.mellatro.academia.util.observer.RxLifecycleObserver
import com.mellatro.academia.util.tracking.log.Browse
import com.mellatro.academia.util.tracking.log.param.Display
import com.trello.rxlifecycle3.kotlin.bindToLifecycle

import io.reactivex.rxkotlin.subscribeBy

import org.kodein.di.Kodein
import org.kodein.di.generic.instance

class ProfessorPresenter(private val view: ProfessorContract.View) :
    RxLifecycleObserver(),
    ProfessorContract.Presenter {

    /**
     * Uses the view's container, so the instance() delegates below resolve from it.
     */
    override val kodein: Kodein = view.kodein

    private val parser: JsonParser by instance()
    private val professorFacade: ProfessorsFacade by instance()
    private val trackerFacade: TrackerFacade by instance()

    init {
        // Done at construction so the lifecycle exists before bindToLifecycle is used in
        // fetchSummary.
        view.bindLifecycle(this)
    }

    override fun fetchSummary(info: ProfessorInfo) {
        professorFacade.summary(info.id).bindToLifecycle(this).withProgress(view)
            .subscribeBy(onError = { e ->
                view.onFailed(e.toHttpError(parser))
            }) {
                view.updateSummary(it)
                // Tracking runs only on success, after the view is updated; the id is null when
                // the summary has no professorInfo.
                trackerFacade.send(Browse(Display.PROFESSOR, id = it.professor.professorInfo?.id))
            }
    }
}
