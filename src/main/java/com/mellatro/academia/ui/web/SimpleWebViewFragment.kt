/*
 * A fragment that shows one web page in a WebView, set up from the arguments that create puts into
 * a Bundle. On first creation initArguments copies those arguments into the Pikkel-backed state
 * fields. On recreation restoreInstanceState refills the fields from the saved bundle instead, so
 * onViewCreated must restore before it reads arguments. initUIComponents then uses the fields to
 * show or hide the padding and toolbar and to load the page. Back presses walk the WebView history
 * before reaching the activity.
 */
package com.mellatro.academia.ui.web

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebViewClient
import com.github.yamamotoj.pikkel.Pikkel
import com.github.yamamotoj.pikkel.PikkelDelegate
import com.mellatro.academia.R
import com.mellatro.academia.extension.gone
import com.mellatro.academia.extension.inflate
import com.mellatro.academia.extension.loadUrlWithCustomHeader
import com.mellatro.academia.extension.show
import com.mellatro.academia.io.http.UserAgent
import com.mellatro.academia.util.WebViewManager
import com.mellatro.academia.util.user.AcademiaUserManager
import com.trello.rxlifecycle3.components.support.RxFragment
import kotlinx.android.synthetic.main.fragment_simple_web.*
import org.kodein.di.KodeinAware
import org.kodein.di.android.support.kodein
import org.kodein.di.generic.instance

class SimpleWebViewFragment : RxFragment(), Pikkel by PikkelDelegate(), KodeinAware {

    override val kodein by kodein()

    private val ua: UserAgent by instance()
    private val manager: AcademiaUserManager by instance()

    /**
     * These fields start as null and persist across recreation through saveInstanceState and
     * restoreInstanceState.
     */
    private var uri by state<Uri?>(null)
    private var title by state<String?>(null)
    private var noStatusBarMode by state<Boolean?>(null)
    private var noToolbarMode by state<Boolean?>(null)
    private var shouldClearCache by state<Boolean?>(null)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = container?.inflate(R.layout.fragment_simple_web)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Restoring must happen first, because initArguments ignores the arguments whenever a
        // saved bundle exists and so leaves the restored values in place.
        restoreInstanceState(savedInstanceState)
        initArguments(savedInstanceState)
        initUIComponents()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveInstanceState(outState)
    }

    /**
     * The host activity can forward its back press here, so that the WebView's own history is used
     * up before the activity handles it.
     */
    fun onBackPressed() {
        // While no view exists, webview is null and the comparison with true sends control to the
        // activity.
        if (webview?.canGoBack() == true)
            webview.goBack()
        else
            activity?.onBackPressed()
    }

    private fun initArguments(savedInstanceState: Bundle?) {
        // On recreation the values come from the restored state instead.
        if (savedInstanceState == null) {
            arguments?.let {
                uri = it.getParcelable(KEY_URL)
                title = it.getString(KEY_TITLE)
                // A missing flag reads as false.
                noStatusBarMode = it.getBoolean(KEY_NO_STATUS, false)
                noToolbarMode = it.getBoolean(KEY_NO_TOOLBAR, false)
                shouldClearCache = it.getBoolean(KEY_CLEAR_CACHE, false)
            }
        }
    }

    private fun initUIComponents() {
        // The fields are nullable, so only an explicit true turns a mode on.
        if (noStatusBarMode == true) {
            toolbarPadding.show()
        }
        if (noToolbarMode == true) {
            webviewToolbar.gone()
        } else {
            webviewToolbar.show()
            webviewToolbar.showBackButton {
                onBackPressed()
            }
            title?.let {
                webviewToolbar.setTitle(it)
            } ?: webviewToolbar.noTitle()
        }
        // With no uri, nothing is loaded.
        uri?.let { pageUri ->
            webview.let { webView ->
                // The cache is cleared before the page loads, so no stale page is shown.
                if (shouldClearCache == true) webView.clearCache(true)
                // The WebView gets default clients, the app user agent and JavaScript, and the
                // load adds headers taken from the user manager.
                WebViewManager.Builder().webChromeClient(
                    WebChromeClient()
                ).webViewClient(
                    WebViewClient()
                ).userAgent(ua.academia).enableJs().build(webView).loadUrlWithCustomHeader(pageUri, manager)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        private const val KEY_URL = "url"
        private const val KEY_TITLE = "title"
        private const val KEY_NO_STATUS = "no-statuses"
        private const val KEY_NO_TOOLBAR = "no-toolbar"
        private const val KEY_CLEAR_CACHE = "clear-cache"

        /**
         * For example, create(uri, noToolBarMode = true) stores true under KEY_NO_TOOLBAR, so the
         * toolbar is hidden when the view is created.
         */
        fun create(url: Uri, title: String? = null, noStatusBarMode: Boolean = false, noToolBarMode: Boolean = false, shouldClearCache: Boolean = false) =
            SimpleWebViewFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(KEY_URL, url)
                    putString(KEY_TITLE, title)
                    putBoolean(KEY_NO_STATUS, noStatusBarMode)
                    putBoolean(KEY_NO_TOOLBAR, noToolBarMode)
                    putBoolean(KEY_CLEAR_CACHE, shouldClearCache)
                }
            }
    }
}
