package com.mellatro.academia.io.http.client

/**
 * MellaTro API のサービス生成
 */
interface MellaTroApiClient {
    fun <T> create(service: Class<T>): T
}
