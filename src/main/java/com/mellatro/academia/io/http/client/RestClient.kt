/*
 * Holds two Retrofit instances; AcademiaPicksApiClientImpl builds its services from acClient.
 */
package com.mellatro.academia.io.http.client

import retrofit2.Retrofit

/**
 * API 別の Retrofit
 */
interface RestClient {
    val npClient: Retrofit
    val acClient: Retrofit
}
