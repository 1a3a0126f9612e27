/*
 * Delegates a String to kvs.userDomestic.uuid with an in-memory cache.
 */
package com.mellatro.academia.util.device

import com.mellatro.academia.io.persistence.kvs.client.KVSClient

import kotlin.reflect.KProperty

class UuidDelegate(private val kvs: KVSClient) {
    private var uuid: String = ""

    operator fun getValue(thisRef: Any?, property: KProperty<*>): String {
        // An empty cache forces a storage read, so an empty stored value is re-read on each get.
        if (uuid.isNotEmpty()) return uuid

        uuid = kvs.userDomestic.uuid
        return uuid
    }

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: String) {
        kvs.userDomestic.uuid = value
        uuid = value
    }
}
