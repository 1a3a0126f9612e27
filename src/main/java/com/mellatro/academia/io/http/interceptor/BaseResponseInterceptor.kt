/*
 * Builds each outgoing request with common headers, sends it, retries server errors and unpacks
 * gzip bodies. intercept calls createBuilder once, then repeats proceed, close and sleep while
 * needToRetry allows, and passes the last response to unzipResponseIfNeeded. Subclasses hook in
 * through addCookie, addAuthHeader and needBinaryResponse, which createBuilder calls. Annotations
 * on the Retrofit method, read from the Invocation tag, switch optional headers on or off.
 */
package com.mellatro.academia.io.http.interceptor

import com.mellatro.academia.annotation.Authenticate
import com.mellatro.academia.annotation.FakeMellaTro
import com.mellatro.academia.annotation.NoEncodingHeader
import com.mellatro.academia.io.http.UserAgent
import com.mellatro.academia.util.device.DeviceInfo
import java.util.Locale
import okhttp3.Cookie
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import okhttp3.internal.http.RealResponseBody
import okio.GzipSource
import okio.buffer
import retrofit2.Invocation

/**
 * 共通のヘッダ付与等
 */
open class BaseResponseInterceptor(
    private val device: DeviceInfo,
    private val ua: UserAgent
) : Interceptor {
    companion object {
        /**
         * With 3 retries 500 ms apart, a request that keeps failing with 5xx is sent 4 times and
         * sleeps 1.5 s in total on the calling thread.
         */
        const val MAX_RETRY_COUNT = 3
        const val RETRY_INTERVAL = 500L
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val builder = createBuilder(chain)
        val request = builder.build()
        var response = chain.proceed(request)

        var retryCount = 0
        while (needToRetry(response, retryCount)) {
            retryCount++
            response.close()
            Thread.sleep(RETRY_INTERVAL)
            val rebuiltRequest = request.newBuilder().build()
            response = chain.proceed(rebuiltRequest)
        }

        return unzipResponseIfNeeded(response)
    }

    /**
     * Content-Encodingを展開する
     */
    protected fun unzipResponseIfNeeded(response: Response): Response {
        return response.body?.let {
            // The nullable equals returns false when the header is absent, so such responses pass
            // through unchanged.
            if (response.header("Content-Encoding").equals("gzip", ignoreCase = true)) {
                val gzipSource = GzipSource(it.source())
                // Content-Length described the compressed bytes, so it is dropped and the new body
                // reports -1, an unknown length.
                val strippedHeaders = response.headers.newBuilder()
                    .removeAll("Content-Encoding")
                    .removeAll("Content-Length")
                    .build()
                response.newBuilder()
                    .headers(strippedHeaders)
                    .body(RealResponseBody(response.header("Content-Type"), -1L, gzipSource.buffer()))
                    .build()
            } else {
                response
            }
        } ?: response
    }

    /**
     * Cookies a=1 and b=2 give "a=1; b=2"; an empty list gives an empty string, and cookie
     * attributes are left out.
     */
    protected fun cookieHeader(cookies: List<Cookie>): String {
        return buildString {
            cookies.forEachIndexed { index, cookie ->
                if (index > 0) append("; ")
                append(cookie.name)
                append('=')
                append(cookie.value)
            }
        }
    }

    private fun needToRetry(response: Response, retryCount: Int): Boolean {
        if (retryCount >= MAX_RETRY_COUNT) {
            return false
        }
        // Only 5xx server errors are repeated; every other code returns at once.
        return response.code in 500..599
    }

    protected open fun createBuilder(chain: Interceptor.Chain): Request.Builder {
        // header() replaces any same-named value already on the request; Accept-Language holds
        // only the default locale's language code.
        val builder = chain.request().newBuilder()
            .header("User-Agent", ua.academia)
            .header("Accept-Language", Locale.getDefault().language)
            .header("Accept-Charset", "UTF-8")
            .header("X-App-Hash", ua.appHash)
            .header("Content-Type", "application/json; charset=utf-8")
            .header("X-Academia-Build-Version", device.versionCode.toString())

        addCookie(chain.request().url, builder)

        if (needBinaryResponse()) {
            builder.header("Accept", "application/octet-stream")
        } else {
            builder.header("Accept", "application/json")
        }

        hasAnnotation(chain, FakeMellaTro::class.java) {
            builder.header("X-MellaTro-Version", "2000")
        }

        // Because Accept-Encoding is set by hand, OkHttp leaves the body compressed, which is why
        // responses go through unzipResponseIfNeeded.
        notHasAnnotation(chain, NoEncodingHeader::class.java) {
            // NoEncodingHeader が無い場合のみ gzip を受け付ける
            builder.header("Accept-Encoding", "gzip, deflate")
        }

        hasAnnotation(chain, Authenticate::class.java) {
            addAuthHeader(builder)
        }
        return builder
    }

    /**
     * ヘッダーにcookie情報を移行
     */
    open fun addCookie(httpUrl: HttpUrl, builder: Request.Builder) {
    }

    /**
     * 認証ヘッダーの付与
     */
    open fun addAuthHeader(builder: Request.Builder) {
    }

    /**
     * バイナリーレスポンスかどうか
     */
    open fun needBinaryResponse(): Boolean {
        return false
    }

    protected fun <T : Annotation> hasAnnotation(
        chain: Interceptor.Chain,
        annotationClass: Class<T>,
        func: () -> Unit
    ) {
        // Requests without a Retrofit Invocation tag never run func here, while notHasAnnotation
        // below does run it for them.
        chain.request().tag(Invocation::class.java)?.let {
            if (it.method()?.getAnnotation(annotationClass) != null) func.invoke()
        }
    }

    private fun <T : Annotation> notHasAnnotation(
        chain: Interceptor.Chain,
        annotationClass: Class<T>,
        func: () -> Unit
    ) {
        val annotation = chain.request().tag(Invocation::class.java)?.method()
            ?.getAnnotation(annotationClass)
        if (annotation == null) func.invoke()
    }
}
