/*
 * Declares professor listings: sorted and recommended pages of users, a summary per id, and a
 * single user lookup.
 */
package com.mellatro.academia.usecase

import com.mellatro.academia.model.ProfessorSummary
import com.mellatro.academia.model.User
import com.mellatro.academia.params.PageRequestParam
import com.mellatro.academia.params.Paginatable
import com.mellatro.academia.params.ProfessorSortType
import io.reactivex.Single

interface ProfessorsFacade {

    fun get(
        sortType: ProfessorSortType = ProfessorSortType.NEWER,
        param: PageRequestParam = PageRequestParam()
    ): Single<Paginatable<User>>

    fun recommend(
        param: PageRequestParam = PageRequestParam()
    ): Single<Paginatable<User>>

    fun summary(
        id: Long
    ): Single<ProfessorSummary>

    /**
     * Overloads get above; get() with no arguments picks the paged list with NEWER sort, while
     * get(42L) picks this single lookup.
     */
    fun get(
        id: Long
    ): Single<User>
}
