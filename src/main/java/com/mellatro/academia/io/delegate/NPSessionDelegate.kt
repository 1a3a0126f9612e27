/*
 * Delegate for the npSession string. KVS holds it encrypted, memory holds the decrypted copy, and
 * one lock guards both so a read never sees a half-finished write.
 */
package com.mellatro.academia.io.delegate

import com.mellatro.academia.extension.decrypt
import com.mellatro.academia.extension.encrypt
import com.mellatro.academia.io.persistence.kvs.client.KVSClient
import com.mellatro.academia.util.crypt.CryptClient

import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock

import kotlin.concurrent.withLock
import kotlin.reflect.KProperty

class NPSessionDelegate(
        private val lock: Lock = ReentrantLock(),
        private val crypt: CryptClient,
        private val kvs: KVSClient
) {

    private var npSession: String = ""

    operator fun getValue(thisRef: Any?, property: KProperty<*>): String = lock.withLock {
        if (npSession.isNotEmpty()) {
            npSession
        } else {
            // Decrypts the stored value on the first read and caches it. An empty result stays
            // uncached and is retried next time.
            kvs.userDomestic.npSession.decrypt(crypt).apply { npSession = this }
        }
    }

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: String) = lock.withLock {
        kvs.userDomestic.npSession = value.encrypt(crypt)
        npSession = value
    }
}
