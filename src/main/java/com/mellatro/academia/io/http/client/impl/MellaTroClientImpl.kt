/*
 * Exposes the np Retrofit instance as the API client; every create call builds a service
 * implementation from that one Retrofit.
 */
package com.mellatro.academia.io.http.client.impl

import com.mellatro.academia.io.http.client.MellaTroApiClient
import com.mellatro.academia.io.http.client.RestClient

/**
 *  MellaTroClientImpl
 *  Picks API用 RestAdapter 実装クラス
 */
class MellaTroClientImpl(private val client: RestClient) : MellaTroApiClient {

    override fun <T> create(service: Class<T>): T {
        return client.npClient.create(service)
    }
}
