/*
 * Delegates a String to kvs.appGlobal.versionName; reads try memory, then storage, then empty.
 */
package com.mellatro.academia.util.device

import android.text.TextUtils

import com.mellatro.academia.io.persistence.kvs.client.KVSClient

import kotlin.reflect.KProperty

class VersionNameDelegate(
    private val kvs: KVSClient,
) {
    private var versionName: String? = null

    operator fun getValue(thisRef: Any?, property: KProperty<*>): String {
        return versionName ?: kvs.appGlobal.versionName ?: ""
    }

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: String ) {
        // Only sets made while the cache is null or empty are kept; after that, later values are
        // dropped.
        if (TextUtils.isEmpty(versionName)) {
            versionName = value
            kvs.appGlobal.versionName = value
        }
    }
}
