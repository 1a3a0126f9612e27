/*
 * Fetches the academia token: a single authenticated GET is declared on a private interface, the
 * client turns it into a service object the first time it is needed, and get() returns that call's
 * Single, so nothing is sent until it is subscribed.
 */
package com.mellatro.academia.io.http.comm.impl

import com.mellatro.academia.annotation.Authenticate
import com.mellatro.academia.io.http.client.MellaTroApiClient
import com.mellatro.academia.io.http.comm.AcademiaTokenComm
import com.mellatro.academia.io.http.dto.AcademiaTokenDto

import io.reactivex.Single

import retrofit2.http.GET

/**
 * アカデミアトークンAPI 通信
 */
class AcademiaTokenCommImpl(private val client: MellaTroApiClient) : AcademiaTokenComm {
    private interface AcademiaTokenService {
        @Authenticate
        @GET("/academia/token")
        fun token(): Single<AcademiaTokenDto>
    }

    private val academiaTokenService: AcademiaTokenService by lazy {
        client.create(AcademiaTokenService::class.java)
    }

    override fun get(): Single<AcademiaTokenDto> {
        return academiaTokenService.token()
    }
}
