/*
 * Fetches the home summary from the AcademiaPicks API. A private Retrofit interface is turned into
 * a proxy on first use, and summary() forwards to it, returning a Single that emits one SummaryDto
 * or fails.
 */
package com.mellatro.academia.io.http.comm.impl

import com.mellatro.academia.annotation.Authenticate
import com.mellatro.academia.io.http.client.AcademiaPicksApiClient
import com.mellatro.academia.io.http.comm.HomeComm
import com.mellatro.academia.io.http.dto.SummaryDto
import io.reactivex.Single
import retrofit2.http.GET

internal class HomeCommImpl internal constructor(private val client: AcademiaPicksApiClient) : HomeComm {

    private val homeService: HomeService by lazy {
        client.create(HomeService::class.java)
    }

    override fun summary(): Single<SummaryDto> {
        return homeService.summary()
    }

    private interface HomeService {

        @Authenticate
        @GET("/v2/home/summary")
        fun summary(): Single<SummaryDto>

    }

}
