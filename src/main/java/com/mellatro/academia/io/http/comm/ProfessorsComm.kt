/*
 * Declares the professor calls: sorted and recommended paged lists, a lookup by id, and a
 * per-professor summary. The paged lists are wrapped in a Retrofit Result.
 */
package com.mellatro.academia.io.http.comm

import com.mellatro.academia.io.http.dto.ProfessorSummaryDto
import com.mellatro.academia.io.http.dto.UserDto
import com.mellatro.academia.params.PageRequestParam
import com.mellatro.academia.params.ProfessorSortType

import io.reactivex.Single

import retrofit2.adapter.rxjava2.Result

interface ProfessorsComm {
    /**
     * Orders the page by the given ProfessorSortType.
     */
    fun get(sortType: ProfessorSortType, param: PageRequestParam): Single<Result<List<UserDto>>>

    /**
     * This overload by id returns a bare UserDto, with no Result wrapper.
     */
    fun get(id: Long): Single<UserDto>

    fun recommend(param: PageRequestParam): Single<Result<List<UserDto>>>

    fun summary(id: Long): Single<ProfessorSummaryDto>

}
