/*
 * Caches a String over kvs.appGlobal.pureVersionName; reads fall back to storage, then to an empty
 * string.
 */
package com.mellatro.academia.util.device

import com.mellatro.academia.io.persistence.kvs.client.KVSClient

import kotlin.reflect.KProperty

class PureVersionNameDelegate(private val kvs: KVSClient) {
    private var pureVersionName: String? = null

    operator fun getValue(thisRef: Any?, property: KProperty<*>): String {
        return pureVersionName ?: kvs.appGlobal.pureVersionName ?: ""
    }

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: String) {
        // Storage is written only on change; the first set always writes, as the cache starts
        // null.
        if (pureVersionName != value) {
            pureVersionName = value
            kvs.appGlobal.pureVersionName = value
        }
    }
}
