/*
 * Collects optional WebView settings in a Builder and applies them to a given WebView in one build
 * call.
 */
package com.mellatro.academia.util

import android.annotation.SuppressLint
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * WebView の共通設定
 */
class WebViewManager {

    /**
     * Only what was given is applied to the WebView; JavaScript stays off unless enableJs() is
     * called.
     */
    class Builder {
        /**
         * Null means build leaves the WebView's current client or user agent as it is.
         */
        private var webChromeClient: WebChromeClient? = null
        private var webViewClient: WebViewClient? = null
        private var userAgent: String? = null
        private var jsEnabled = false

        fun webChromeClient(client: WebChromeClient) = apply { webChromeClient = client }

        fun webViewClient(client: WebViewClient) = apply { webViewClient = client }

        fun userAgent(userAgent: String) = apply { this.userAgent = userAgent }

        fun enableJs() = apply { jsEnabled = true }

        @SuppressLint("SetJavaScriptEnabled")
        fun build(webView: WebView): WebView {
            webChromeClient?.let { webView.webChromeClient = it }
            webViewClient?.let { webView.webViewClient = it }
            userAgent?.let { webView.settings.userAgentString = it }
            // Always written, so building without enableJs turns JavaScript off even if it was
            // already on.
            webView.settings.javaScriptEnabled = jsEnabled
            return webView
        }
    }
}
