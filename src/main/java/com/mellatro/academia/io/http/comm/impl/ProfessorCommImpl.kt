/*
 * Reads professor data from the AcademiaPicks API: single records and summaries by id, plus paged
 * lists that are either sorted or recommended. Public methods unpack the sort type and page
 * parameters into query values and forward them to a Retrofit proxy created on first use.
 */
package com.mellatro.academia.io.http.comm.impl

import com.mellatro.academia.annotation.Authenticate
import com.mellatro.academia.io.http.client.AcademiaPicksApiClient
import com.mellatro.academia.io.http.comm.ProfessorsComm
import com.mellatro.academia.io.http.dto.ProfessorSummaryDto
import com.mellatro.academia.io.http.dto.UserDto
import com.mellatro.academia.params.PageRequestParam
import com.mellatro.academia.params.ProfessorSortType
import io.reactivex.Single
import retrofit2.adapter.rxjava2.Result
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query
import java.util.Locale

internal class ProfessorCommImpl(private val client: AcademiaPicksApiClient) : ProfessorsComm {

    private val professorService: ProfessorService by lazy {
        client.create(ProfessorService::class.java)
    }

    override fun summary(id: Long): Single<ProfessorSummaryDto> {
        return professorService.summary(id)
    }

    override fun get(id: Long): Single<UserDto> {
        return professorService.get(id)
    }

    override fun get(sortType: ProfessorSortType, param: PageRequestParam): Single<Result<List<UserDto>>> {
        // Uppercasing with Locale.US keeps the query value the same on devices whose default
        // locale changes letters, as Turkish does with i. A constant spelled newest would go out
        // as sortType=NEWEST.
        return professorService.get(sortType.name.toUpperCase(Locale.US), param.page, param.limit)
    }

    override fun recommend(param: PageRequestParam): Single<Result<List<UserDto>>> {
        return professorService.recommend(param.page, param.limit)
    }

    private interface ProfessorService {

        @Authenticate
        @GET("/v2/professors/{id}")
        fun get(@Path("id") id: Long): Single<UserDto>

        /**
         * Both paged lists come wrapped in Result, so callers see the full response, including
         * headers and error statuses, instead of an onError.
         */
        @Authenticate
        @GET("/v2/professors")
        fun get(
                @Query("sortType") sortType: String,
                @Query("page") page: Int,
                @Query("limit") limit: Int
        ): Single<Result<List<UserDto>>>

        @Authenticate
        @GET("/v2/professors/recommended")
        fun recommend(@Query("page") page: Int, @Query("limit") limit: Int): Single<Result<List<UserDto>>>

        @Authenticate
        @GET("/v2/professors/{id}/summary")
        fun summary(@Path("id") id: Long): Single<ProfessorSummaryDto>

    }
}
