/*
 * Exposes the two key-value stores, one per user and one application-wide, as read-only
 * properties.
 */
package com.mellatro.academia.io.persistence.kvs.client

import com.mellatro.academia.io.persistence.kvs.ApplicationGlobalKVS
import com.mellatro.academia.io.persistence.kvs.UserDomesticKVS

/**
 * ストレージにおいて利用できる KVS のメソッドを纏めておく
 */
interface KVSClient {

    val userDomestic: UserDomesticKVS

    val appGlobal: ApplicationGlobalKVS
}
