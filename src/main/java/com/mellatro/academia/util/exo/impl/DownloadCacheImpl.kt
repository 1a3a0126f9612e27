/*
 * Lazily builds one ExoPlayer SimpleCache in a per-user folder, keyed by a string stored through
 * CacheKeyDelegate. destroy releases it and clears the key, so the next acExoCache access builds a
 * new cache with a new key.
 */
package com.mellatro.academia.util.exo.impl

import android.content.Context
import com.google.android.exoplayer2.upstream.cache.Cache
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import com.mellatro.academia.extension.truncateBytes
import com.mellatro.academia.io.delegate.CacheKeyDelegate
import com.mellatro.academia.io.persistence.kvs.client.KVSClient
import com.mellatro.academia.params.Constants.DOWNLOAD_CONTENT_DIRECTORY
import com.mellatro.academia.util.crypt.CryptClient
import com.mellatro.academia.util.exo.AcExoDatabaseProvider
import com.mellatro.academia.util.exo.DownloadCache
import com.mellatro.academia.util.exo.DownloadDirectory
import com.mellatro.academia.util.user.AcademiaUserManager
import java.io.File
import java.nio.charset.Charset
import java.util.UUID
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class DownloadCacheImpl(
    private val dir: DownloadDirectory,
    val kvs: KVSClient,
    val manager: AcademiaUserManager,
    val context: Context,
    private val dbProvider: AcExoDatabaseProvider,
    crypt: CryptClient
) : DownloadCache {

    /**
     * Guards the cache reference and is also passed to the key delegate; being reentrant, it can
     * be taken again by code running while acExoCache already holds it.
     */
    private val lock = ReentrantLock()

    private var exoCache: Cache? = null
    override var key: String by CacheKeyDelegate(lock, crypt, kvs)

    override val acExoCache: Cache
        get() = lock.withLock {
            exoCache ?: simpleCache().also { exoCache = it }
        }

    override fun destroy() {
        lock.withLock {
            key = ""
            exoCache?.release()
            // Released first and then dropped, so the next acExoCache access builds a new
            // SimpleCache rather than reusing a released one.
            exoCache = null
        }
    }

    private fun simpleCache(): Cache {
        // An empty key means none was stored yet or destroy cleared it, so a random UUID becomes
        // the key.
        if (key.isEmpty()) key = UUID.randomUUID().toString()
        // NoOpCacheEvictor never evicts content; the key, cut by truncateBytes to 16, is the
        // secret key, and encryption is on.
        return SimpleCache(
            File(dir.downloadDirectory, "${manager.authUser.id}_$DOWNLOAD_CONTENT_DIRECTORY"),
            NoOpCacheEvictor(),
            dbProvider.provider,
            truncateBytes(key, Charset.defaultCharset(), 16).toByteArray(),
            true,
            false
        )
    }
}
