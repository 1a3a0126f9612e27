package com.mellatro.academia.io.http.interceptor

import android.content.Context
import com.mellatro.academia.io.http.UserAgent
import com.mellatro.academia.util.device.DeviceInfo
import java.util.concurrent.locks.ReentrantLock
import okhttp3.CookieJar
import okhttp3.Interceptor
import okhttp3.Request

/**
 * ExoPlayer (HLS) 用のレスポンス処理
 */
class AcademiaExoResponseInterceptor(
    context: Context,
    device: DeviceInfo,
    ua: UserAgent,
    cookieJar: CookieJar,
    lock: ReentrantLock = ReentrantLock()
) : AcademiaPicksResponseInterceptor(context, device, ua, cookieJar, lock) {

    /**
     * ExoPlayer requests carry no Retrofit Invocation, so @Authenticate is never found; the
     * bearer header is added to every request here instead.
     */
    override fun createBuilder(chain: Interceptor.Chain): Request.Builder {
        return super.createBuilder(chain).also { addAuthHeader(it) }
    }

    /**
     * プレイリストとセグメントはバイナリー
     */
    override fun needBinaryResponse(): Boolean {
        return true
    }
}
