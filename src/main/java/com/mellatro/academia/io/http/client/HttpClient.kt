/*
 * Exposes four OkHttpClient properties so callers can pick a client by purpose.
 */
package com.mellatro.academia.io.http.client

import okhttp3.OkHttpClient

/**
 * 用途別の OkHttpClient
 */
interface HttpClient {
    val acClient: OkHttpClient
    val npClient: OkHttpClient
    val resClient: OkHttpClient
    val hlsClient: OkHttpClient
}
