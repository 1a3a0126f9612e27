/*
 * Defines the contract between the professor screen's view and its presenter. The presenter
 * fetches a summary for a ProfessorInfo. The view shows the result through updateSummary or shows
 * an HttpErrorResponse through onFailed, and it exposes its Kodein container and lifecycle binding
 * to the presenter.
 */
package com.mellatro.academia.ui.professor

import androidx.lifecycle.LifecycleObserver
import com.mellatro.academia.model.HttpErrorResponse
import com.mellatro.academia.model.ProfessorInfo
import com.mellatro.academia.model.ProfessorSummary
import com.mellatro.academia.ui.common.BasePresenter
import com.mellatro.academia.ui.common.Progressable
import org.kodein.di.KodeinAware

interface ProfessorContract {
    interface View : KodeinAware, Progressable {
        fun bindLifecycle(observer: LifecycleObserver)
        fun updateSummary(summary: ProfessorSummary)
        fun onFailed(error: HttpErrorResponse)
    }

    interface Presenter : BasePresenter {
        fun fetchSummary(info: ProfessorInfo)
    }
}
