/*
 * Assembles the app's four OkHttp clients from one set of shared parts: a connection pool, a
 * cookie jar over the injected cookie handler, two disk caches, and interceptors built lazily on
 * first use. Each public property runs its private builder method on every read, so callers get a
 * new OkHttpClient each time. The pool, cookie jar, caches and interceptor instances stay common
 * to all of them. The two API clients turn redirects off, while the resource and HLS clients add a
 * response cache instead.
 */
package com.mellatro.academia.io.http.client.impl

import android.content.Context
import com.facebook.stetho.okhttp3.StethoInterceptor
import com.jakewharton.picasso.OkHttp3Downloader
import com.mellatro.academia.extension.addInterceptors
import com.mellatro.academia.extension.addInterceptorsIfDebug
import com.mellatro.academia.extension.addNetworkInterceptorsIfDebug
import com.mellatro.academia.extension.setTimeout
import com.mellatro.academia.io.http.UserAgent
import com.mellatro.academia.io.http.client.AcademiaCookieHandler
import com.mellatro.academia.io.http.client.HttpClient
import com.mellatro.academia.io.http.interceptor.AcademiaExoResponseInterceptor
import com.mellatro.academia.io.http.interceptor.AcademiaPicksResponseInterceptor
import com.mellatro.academia.io.http.interceptor.GzipRequestInterceptor
import com.mellatro.academia.io.http.interceptor.MellaTroResponseInterceptor
import com.mellatro.academia.io.http.interceptor.ResourceRequestInterceptor
import com.mellatro.academia.io.persistence.kvs.client.KVSClient
import com.mellatro.academia.util.device.DeviceInfo
import com.mellatro.academia.util.user.AcademiaUserManager
import okhttp3.Cache
import okhttp3.ConnectionPool
import okhttp3.JavaNetCookieJar
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.logging.HttpLoggingInterceptor
import timber.log.Timber
import java.io.File
import java.util.concurrent.locks.ReentrantLock

/**
 *  HttpClientImpl
 *  HttpClient用実装クラス
 */
class HttpClientImpl(
    private val context: Context,
    private val manager: AcademiaUserManager,
    private val kvs: KVSClient,
    private val device: DeviceInfo,
    private val ua: UserAgent,
    private val cookieHandler: AcademiaCookieHandler
) : HttpClient {

    /**
     * The same lock instance goes to both the Academia and ExoPlayer response interceptors, so any
     * locking they do with it is shared between the ac and hls clients.
     */
    private val lock: ReentrantLock = ReentrantLock()
    /**
     * HTTP/2 is preferred, with HTTP/1.1 as fallback; OkHttp rejects a protocol list without
     * HTTP/1.1, so keep it when editing this list.
     */
    private val protocols: List<Protocol> = listOf(Protocol.HTTP_2, Protocol.HTTP_1_1)

    // Cookie Jar
    private val cookieJar: JavaNetCookieJar by lazy { JavaNetCookieJar(cookieHandler.manager) }

    // Connection Pool
    private val connectionPool: ConnectionPool by lazy { ConnectionPool() }

    // Resource Cache
    private val resCache: Cache by lazy { OkHttp3Downloader.createDefaultCache(context) }

    // HLS Cache
    private val hlsCache: Cache by lazy {
        // 20 MB
        val size = 20971520L
        // The cache holds 20 × 1024 × 1024 = 20971520 bytes in a subdirectory of the app cache
        // dir. One Cache object is shared by every hlsClient read.
        val cacheDir = File(context.cacheDir, "hls-cache")
        // OkHttp creates the directory on first use and evicts the least recently used entries
        // once the size limit is reached.
        Cache(cacheDir, size)
    }

    // Stetho
    private val stethoInterceptor: StethoInterceptor by lazy {
        // Like every lazy property here, this uses Kotlin's default synchronized lazy, so
        // concurrent first reads still build only one instance.
        StethoInterceptor()
    }

    // Gzip
    private val gzipInterceptor: GzipRequestInterceptor by lazy {
        GzipRequestInterceptor()
    }

    // Resource
    private val resourceInterceptor: ResourceRequestInterceptor by lazy {
        // Unlike the response interceptors, it gets no cookie jar or lock, only the user manager,
        // device info and user agent.
        ResourceRequestInterceptor(manager, device, ua)
    }

    // Academia
    private val academiaResponseInterceptor: AcademiaPicksResponseInterceptor by lazy {
        // Receives the cookie jar every client uses, so cookies it reads or stores are the same
        // ones the other three clients send.
        AcademiaPicksResponseInterceptor(context, device, ua, cookieJar, lock)
    }

    // MellaTro
    private val mellatroResponseInterceptor: MellaTroResponseInterceptor by lazy {
        // Takes the key-value store and user manager rather than the cookie jar and lock the other
        // response interceptors get.
        MellaTroResponseInterceptor(context, device, ua, manager, kvs)
    }

    // ExoPlayer
    private val exoResponseInterceptor: AcademiaExoResponseInterceptor by lazy {
        // Built with the same arguments as the Academia interceptor, including the shared cookie
        // jar and lock.
        AcademiaExoResponseInterceptor(context, device, ua, cookieJar, lock)
    }

    // Logging
    private val loggingInterceptor: HttpLoggingInterceptor by lazy {
        HttpLoggingInterceptor(
            object : HttpLoggingInterceptor.Logger {
                // Sends each log line to Timber at debug level under the OkHttp tag.
                override fun log(message: String) = Timber.tag("OkHttp").d(message)
            }
        ).apply {
            // BODY logs headers and full bodies, so each logged body is read into memory.
            level = HttpLoggingInterceptor.Level.BODY
        }
    }

    // HttpClient
    override val acClient: OkHttpClient
        get() = acClient()

    /**
     * As with acClient, every read of this and the next two properties runs the builder again and
     * returns a new client over the shared pool, cookies and caches.
     */
    override val npClient: OkHttpClient
        get() = npClient()

    override val resClient: OkHttpClient
        get() = resClient()

    override val hlsClient: OkHttpClient
        get() = hlsClient()

    /**
     * With both redirect flags off, 3xx responses are returned to the interceptors and caller
     * instead of being followed.
     */
    private fun acClient(): OkHttpClient {
        val builder = OkHttpClient.Builder()
        return builder.setTimeout()
            .connectionPool(connectionPool)
            .protocols(protocols)
            .cookieJar(cookieJar)
            .addInterceptors(academiaResponseInterceptor, gzipInterceptor)
            .addInterceptorsIfDebug(loggingInterceptor)
            .addNetworkInterceptorsIfDebug(stethoInterceptor)
            .followRedirects(false)
            .followSslRedirects(false)
            .build()
    }

    /**
     * Same shape as acClient, but with the MellaTro response interceptor alone and no gzip
     * interceptor.
     */
    private fun npClient(): OkHttpClient {
        return OkHttpClient.Builder().setTimeout()
            .connectionPool(connectionPool)
            .protocols(protocols)
            .cookieJar(cookieJar)
            .addInterceptors(mellatroResponseInterceptor)
            .addInterceptorsIfDebug(loggingInterceptor)
            .addNetworkInterceptorsIfDebug(stethoInterceptor)
            .followRedirects(false)
            .followSslRedirects(false)
            .build()
    }

    /**
     * Keeps OkHttp's default redirect following and adds the Picasso-created resource cache, so
     * cacheable responses can be served from disk.
     */
    private fun resClient(): OkHttpClient {
        return OkHttpClient.Builder().setTimeout()
            .connectionPool(connectionPool)
            .protocols(protocols)
            .cookieJar(cookieJar)
            .cache(resCache)
            .addInterceptors(resourceInterceptor, gzipInterceptor)
            .addInterceptorsIfDebug(loggingInterceptor)
            .addNetworkInterceptorsIfDebug(stethoInterceptor)
            .build()
    }

    /**
     * Unlike the other three builders, it never calls setTimeout, so it keeps the builder's
     * default timeouts; redirects are followed and responses are cached in hls-cache.
     */
    private fun hlsClient(): OkHttpClient {
        val builder = OkHttpClient.Builder()

        return builder
            .connectionPool(connectionPool)
            .protocols(protocols)
            .cookieJar(cookieJar)
            .addInterceptors(exoResponseInterceptor, gzipInterceptor)
            .addInterceptorsIfDebug(loggingInterceptor)
            .addNetworkInterceptorsIfDebug(stethoInterceptor)
            .cache(hlsCache)
            .build()
    }
}
