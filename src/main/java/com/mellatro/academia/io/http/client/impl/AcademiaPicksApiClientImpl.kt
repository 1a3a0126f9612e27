/*
 * Builds service proxies from RestClient's acClient, so every service made here shares that
 * Retrofit's base URL, converters and OkHttpClient.
 */
package com.mellatro.academia.io.http.client.impl

import com.mellatro.academia.io.http.client.AcademiaPicksApiClient
import com.mellatro.academia.io.http.client.RestClient

/**
 *  AcademiaPicksApiClientImpl
 *  アカデミア API用 RestAdapter 実装クラス
 */
class AcademiaPicksApiClientImpl(private val client: RestClient) : AcademiaPicksApiClient {

    override fun <T> create(service: Class<T>): T {
        return client.acClient.create(service)
    }
}
