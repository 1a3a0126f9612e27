/*
 * Adds session handling to the base interceptor. Requests get a stored credential and, for
 * annotated methods, a CSRF token as cookie and header. After the base pipeline returns, the final
 * response's Set-Cookie headers are scanned for a CSRF token and a session key, each stored only
 * when non-empty. Cookies for the service domain are then copied into the WebView cookie store.
 */
package com.mellatro.academia.io.http.interceptor

import android.content.Context
import android.os.Build
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import com.mellatro.academia.annotation.CsrfToken
import com.mellatro.academia.io.http.UserAgent
import com.mellatro.academia.io.persistence.kvs.client.KVSClient
import com.mellatro.academia.util.device.DeviceInfo
import com.mellatro.academia.util.user.AcademiaUserManager
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class MellaTroResponseInterceptor(
    private val context: Context,
    device: DeviceInfo,
    ua: UserAgent,
    val manager: AcademiaUserManager,
    val kvs: KVSClient
) : BaseResponseInterceptor(device, ua) {

    override fun intercept(chain: Interceptor.Chain): Response {
        val response = super.intercept(chain)

        // CSRFトークン
        getCSRFToken(response)?.let {
            if (it.isNotEmpty()) {
                // createBuilder reads this saved token back for later requests annotated with
                // CsrfToken.
                kvs.userDomestic.setCsrfToken(it)
            }
        }

        // Sessionキー
        getNPSession(response)?.let {
            if (it.isNotEmpty()) {
                manager.npSession = it
            }
        }

        syncWebView(response)
        return response
    }

    override fun createBuilder(chain: Interceptor.Chain): Request.Builder {
        val builder = super.createBuilder(chain)

        hasAnnotation(chain, CsrfToken::class.java) {
            val csrfToken = kvs.userDomestic.getCsrfToken()
            if (!csrfToken.isNullOrEmpty()) {
                // Cookie and header carry the same stored value; addHeader appends rather than
                // replaces.
                builder.addHeader("Cookie", "XSRF-TOKEN=$csrfToken")
                builder.addHeader("X-XSRF-TOKEN", csrfToken)
            }
        }

        return builder
    }

    override fun addAuthHeader(builder: Request.Builder) {
        // The stored credential forms the whole Authorization value; an empty one adds no header.
        val credential = manager.credential
        if (credential.isNotEmpty()) {
            builder.addHeader("Authorization", credential)
        }
    }

    /**
     * レスポンスの対象ドメインの Cookie を WebView の CookieManager に反映する
     */
    private fun syncWebView(response: Response) {
        // From API 22, flush persists the cookies; older releases wrap the writes in startSync,
        // stopSync and sync, and stop syncing before rethrowing a failure.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            val cookieManager = CookieManager.getInstance()
            response.filterNPDomainCookies().forEach { setCookieForNP(cookieManager, it) }
            cookieManager.flush()
        } else {
            val cookieSyncManager = CookieSyncManager.createInstance(context)
            try {
                cookieSyncManager.startSync()
                val cookieManager = CookieManager.getInstance()
                response.filterNPDomainCookies().forEach { setCookieForNP(cookieManager, it) }
            } catch (e: Throwable) {
                cookieSyncManager.stopSync()
                throw e
            }
            cookieSyncManager.stopSync()
            cookieSyncManager.sync()
        }
    }

    /**
     * Each cookie string is written for three fixed hosts so WebView pages on each of them receive
     * it.
     */
    private fun setCookieForNP(cookieManager: CookieManager, cookie: String) {
        cookieManager.setCookie("https://api.mediaservice.example", cookie)
        cookieManager.setCookie("https://mediaservice.example", cookie)
        cookieManager.setCookie("https://contents.mediaservice.example", cookie)
    }

    private fun Response.filterNPDomainCookies(): List<String> {
        return headers("Set-Cookie").filter {
            // This is a case-sensitive substring match on the raw header text.
            it.contains("Domain=mediaservice.example")
        }
    }

    /**
     * セッションキーを取得
     */
    private fun getNPSession(response: Response): String? {
        // Only the first header starting with "s=" (any case) is read. For example, "s=abc;
        // Path=/" splits on ';' to "s=abc", then on '=' to "abc".
        val session = response.headers("Set-Cookie").firstOrNull {
            it.startsWith("s=", true)
        }?.split(";")?.firstOrNull {
            it.startsWith("s=", true)
        }
        return session?.split("=")?.get(1)
    }

    /**
     * CSRFトークンを取得
     */
    private fun getCSRFToken(response: Response): String? {
        // This uses the same parsing as getNPSession, keyed on the XSRF-TOKEN prefix.
        val token = response.headers("Set-Cookie").firstOrNull {
            it.startsWith("XSRF-TOKEN", true)
        }?.split(";")?.firstOrNull {
            it.startsWith("XSRF-TOKEN", true)
        }
        return token?.split("=")?.get(1)
    }
}
