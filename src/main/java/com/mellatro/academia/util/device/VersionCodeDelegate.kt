/*
 * Int property delegate over kvs.appGlobal.versionCode; until set, reads come from storage,
 * afterwards from the in-memory copy.
 */
package com.mellatro.academia.util.device

import com.mellatro.academia.io.persistence.kvs.client.KVSClient

import kotlin.reflect.KProperty

class VersionCodeDelegate(
    private val kvs: KVSClient,
) {
    private var versionCode: Int? = null

    operator fun getValue(thisRef: Any?, property: KProperty<*>): Int {
        return versionCode ?: kvs.appGlobal.versionCode
    }

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: Int ) {
        // Writes storage only on the first set or a changed value.
        if (versionCode == null || versionCode != value) {
            versionCode = value
            kvs.appGlobal.versionCode = value
        }
    }
}
