/*
 * Rewrites each outgoing request's headers according to its host and, after the network call,
 * decompresses gzip response bodies. intercept builds a modified request through createBuilder,
 * passes it down the chain, then hands the response to unzipResponseIfNeeded. Both hosts are
 * resolved lazily once, so the system property is read only on first use and later changes to it
 * have no effect.
 */
package com.mellatro.academia.io.http.interceptor

import android.net.Uri
import com.mellatro.academia.io.http.UserAgent
import com.mellatro.academia.util.device.DeviceInfo
import com.mellatro.academia.util.user.AcademiaUserManager
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import okhttp3.internal.http.RealResponseBody
import okio.GzipSource
import okio.buffer

/**
 * Academia API へのリクエストには認証情報などの Header を付与する。
 * Google API へのリクエストは gzip を受け付け、gzip のレスポンスは解凍して返す。
 */
class ResourceRequestInterceptor(
    private val manager: AcademiaUserManager,
    private val device: DeviceInfo,
    private val ua: UserAgent) : Interceptor {

    private val academiaApiHost: String by lazy {
        Uri.parse(System.getProperty("academia.ac.url", "https://api.app.example")).host
    }
    private val googleApiHost: String by lazy {
        Uri.parse("https://www.googleapis.com").host
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        return unzipResponseIfNeeded(chain.proceed(createBuilder(chain).build()))
    }

    /**
     * host 毎に Header を fine-tuning する
     */
    private fun createBuilder(chain: Interceptor.Chain): Request.Builder {
        val builder = chain.request().newBuilder()
        val host = chain.request().url.host
        // Host matching is exact, so a subdomain or any other host falls through and the request
        // is sent with its headers unchanged.
        when (host) {
            academiaApiHost -> {
                builder.header("User-Agent", ua.academia)
                // The token is read on every request, so a refreshed value takes effect without
                // rebuilding the interceptor.
                builder.header("Authorization", "Bearer ${manager.token}")
                builder.header("X-Academia-Build-Version", device.versionCode.toString())
            }
            googleApiHost -> {
                builder.header("User-Agent", "${ua.academia} (gzip)")
                // Because this header is set explicitly, OkHttp does not decompress the body
                // itself, which is why unzipResponseIfNeeded exists.
                builder.header("Accept-Encoding", "gzip, deflate")
            }
        }
        return builder
    }

    private fun unzipResponseIfNeeded(response: Response): Response {
        val original = response.body ?: return response
        val contentEncoding = response.header("Content-Encoding") ?: return response

        // Only gzip is decoded; any other encoding passes through with its headers intact.
        if (contentEncoding.equals("gzip", ignoreCase = true)) {
            val bodySource = GzipSource(original.source())
            // Both headers describe the compressed bytes, so they are dropped once the body
            // becomes the decoded stream.
            val headers = response.headers.newBuilder()
                .removeAll("Content-Encoding")
                .removeAll("Content-Length")
                .build()
            // A length of -1 marks the decoded size as unknown, and decompression happens lazily
            // as the caller reads the body.
            return response.newBuilder()
               .headers(headers)
               .body(RealResponseBody(response.header("Content-Type"), -1L, bodySource.buffer()))
               .build()
        }

        return response
    }
}
