/*
 * Adds cookie and bearer-token headers to the base pipeline and refreshes the token once after an
 * unauthorized response. If the base result is 401, that response is closed, the token is
 * refreshed under a lock, and the request is rebuilt through createBuilder and sent again.
 */
package com.mellatro.academia.io.http.interceptor

import android.content.Context
import com.mellatro.academia.io.http.HttpStatus
import com.mellatro.academia.io.http.UserAgent
import com.mellatro.academia.usecase.NPTokenFacade
import com.mellatro.academia.util.device.DeviceInfo
import com.mellatro.academia.util.user.AcademiaUserManager
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.generic.instance

/**
 * アカデミア専用のレスポンス処理
 */
open class AcademiaPicksResponseInterceptor(
    context: Context,
    device: DeviceInfo,
    ua: UserAgent,
    private val cookieJar: CookieJar,
    private val lock: ReentrantLock = ReentrantLock()
) : BaseResponseInterceptor(device, ua), KodeinAware {

    /**
     * The context must implement KodeinAware, or this cast throws during construction.
     */
    override val kodein: Kodein = (context as KodeinAware).kodein

    /**
     * Both dependencies are resolved lazily from the container on first use.
     */
    private val npTokenFacade: NPTokenFacade by instance()
    private val manager: AcademiaUserManager by instance()

    override fun intercept(chain: Interceptor.Chain): Response {
        val response = super.intercept(chain)
        return if (response.code == HttpStatus.UNAUTHORIZED.code) {
            response.close()
            // The second response gets no further 401 or 5xx check; it is only gzip-unpacked.
            return retry(chain)
        } else {
            response
        }
    }

    override fun addCookie(httpUrl: HttpUrl, builder: Request.Builder) {
        val cookies = cookieJar.loadForRequest(httpUrl)
        if (cookies.isNotEmpty()) {
            builder.header("Cookie", cookieHeader(cookies))
        }
    }

    override fun addAuthHeader(builder: Request.Builder) {
        builder.addHeader("Authorization", "Bearer ${manager.token}")
    }

    private fun retry(chain: Interceptor.Chain): Response {
        // The lock serializes concurrent refreshes; rebuilding afterwards makes addAuthHeader read
        // manager.token again.
        return lock.withLock {
            // トークンの更新
            refreshToken()
            unzipResponseIfNeeded(chain.proceed(createBuilder(chain).build()))
        }
    }

    private fun refreshToken() {
        npTokenFacade.blockingUpdate()
    }

}
