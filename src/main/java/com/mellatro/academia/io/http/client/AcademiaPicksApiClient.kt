package com.mellatro.academia.io.http.client

/**
 * アカデミア API のサービス生成
 */
interface AcademiaPicksApiClient {
    fun <T> create(service: Class<T>): T
}
