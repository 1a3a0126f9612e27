/*
 * Posts an academia mail registration to the MellaTro API through a Retrofit proxy built lazily
 * from the injected client. register() returns the call as a Completable, which completes on a
 * successful status and errors on any other.
 */
package com.mellatro.academia.io.http.comm.impl

import com.mellatro.academia.annotation.Authenticate
import com.mellatro.academia.annotation.CsrfToken
import com.mellatro.academia.io.http.client.MellaTroApiClient
import com.mellatro.academia.io.http.comm.NPAcademiaComm
import com.mellatro.academia.io.http.dto.AcademiaRegisterRequestDto
import io.reactivex.Completable
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

internal class NPAcademiaCommImpl internal constructor(private val client: MellaTroApiClient) : NPAcademiaComm {

    private val npAcademiaService: NPAcademiaService by lazy {
        client.create(NPAcademiaService::class.java)
    }

    override fun register(request: AcademiaRegisterRequestDto): Completable {
        return npAcademiaService.register(request)
    }


    private interface NPAcademiaService {

        /**
         * The leading slash makes Retrofit resolve the path from the host root, ignoring any path
         * segment in the client's base URL.
         */
        @Authenticate
        @CsrfToken
        @Headers("Content-Type: application/json")
        @POST("/academia/mail/register")
        fun register(@Body request: AcademiaRegisterRequestDto): Completable

    }

}
