/*
 * Defines the contract between the professor list screen and its presenter. The presenter fetches
 * pages by sort type and page parameters, and the view receives each page or an HTTP error, along
 * with progress handling from Progressable.
 */
package com.mellatro.academia.ui.professorlist

import androidx.lifecycle.LifecycleObserver
import com.mellatro.academia.model.HttpErrorResponse
import com.mellatro.academia.model.User
import com.mellatro.academia.params.PageRequestParam
import com.mellatro.academia.params.Paginatable
import com.mellatro.academia.params.ProfessorSortType
import com.mellatro.academia.ui.common.BasePresenter
import com.mellatro.academia.ui.common.Progressable
import org.kodein.di.KodeinAware

interface ProfessorListContract {
    interface View : KodeinAware, Progressable {
        fun onUpdateProfessors(professors: Paginatable<User>)
        fun onFailed(error: HttpErrorResponse)
        /**
         * Lets the presenter have a lifecycle observer registered on the view's lifecycle.
         */
        fun bindLifecycle(observer: LifecycleObserver)
    }

    interface Presenter : BasePresenter {
        /**
         * Called with no arguments, it sorts by KANA and uses a default-constructed
         * PageRequestParam.
         */
        fun fetchProfessors(
                sortType: ProfessorSortType = ProfessorSortType.KANA,
                param: PageRequestParam = PageRequestParam()
        )
    }
}
