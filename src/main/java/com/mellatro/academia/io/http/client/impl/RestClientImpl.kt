/*
 * Builds two Retrofit instances once, at construction, over the np and ac OkHttp clients. Each
 * uses a Moshi converter from the shared parser and an RxJava2 call adapter.
 */
package com.mellatro.academia.io.http.client.impl

import com.mellatro.academia.io.http.client.HttpClient
import com.mellatro.academia.io.http.client.RestClient
import com.mellatro.academia.util.json.JsonParser
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 *  RestClientImpl
 *  RestAdapter生成
 */
class RestClientImpl(
    private val networkClient: HttpClient,
    private val parser: JsonParser
) : RestClient {

    override val npClient: Retrofit
    override val acClient: Retrofit

    /**
     * Reading the client properties here builds each OkHttpClient once, so each Retrofit keeps
     * that one client for its lifetime.
     */
    init {
        npClient = npClient()
        acClient = acClient()
    }

    /**
     * The base URL comes from a system property, with the given default when unset; create()
     * yields calls that run synchronously on the subscribing thread.
     */
    private fun npClient(): Retrofit =
        Retrofit.Builder()
            .client(networkClient.npClient)
            .addConverterFactory(MoshiConverterFactory.create(parser.client))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .baseUrl(System.getProperty("academia.np.url", "https://api.service.example")!!)
            .build()

    private fun acClient(): Retrofit =
        Retrofit.Builder()
            .client(networkClient.acClient)
            .addConverterFactory(MoshiConverterFactory.create(parser.client))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .baseUrl(System.getProperty("academia.ac.url", "https://ac-api.service.example")!!)
            .build()
}
