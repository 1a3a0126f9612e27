/*
 * Implements KVSClient by fetching each store from the given Context only when it is first read.
 */
package com.mellatro.academia.io.persistence.kvs.client.impl

import android.content.Context
import com.mellatro.academia.io.persistence.kvs.ApplicationGlobalKVS
import com.mellatro.academia.io.persistence.kvs.UserDomesticKVS
import com.mellatro.academia.io.persistence.kvs.client.KVSClient

/**
 * KVSClientの実装
 */
class KVSClientImpl(context: Context) : KVSClient {

    /**
     * Kotlin's default lazy is synchronized, so concurrent first reads share one get call, and its
     * first successful result is returned on every later read.
     */
    override val userDomestic: UserDomesticKVS by lazy {
        UserDomesticKVS.get(context)
    }

    override val appGlobal: ApplicationGlobalKVS by lazy {
        ApplicationGlobalKVS.get(context)
    }
}
