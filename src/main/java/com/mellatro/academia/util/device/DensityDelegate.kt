/*
 * Property delegate that reads and writes a Float straight through kvs.appGlobal.density on every
 * access, with no local cache.
 */
package com.mellatro.academia.util.device

import com.mellatro.academia.io.persistence.kvs.client.KVSClient

import kotlin.reflect.KProperty

class DensityDelegate(private val kvs: KVSClient) {
    operator fun getValue(thisRef: Any?, property: KProperty<*>): Float {
        return kvs.appGlobal.density
    }

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: Float) {
        kvs.appGlobal.density= value
    }
}
