/*
 * Shows one URI in a WebView under a toolbar and hands file downloads to the system
 * DownloadManager, then opens each finished file in another app. Callers use one of the two start
 * helpers, which put the URI, title and title flag into the intent. onCreate restores the saved
 * state, reads those extras only on first creation, and builds the UI, finishing at once if there
 * is no URI. Loading a URI also registers the download-complete receiver, which onDestroy
 * unregisters under the same URI check. The download listener enqueues requests, and the receiver
 * turns each finished local file into a content URI shared with read permission.
 */
package com.mellatro.academia.ui.web

import android.app.Activity
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.net.toFile
import androidx.fragment.app.Fragment
import com.github.yamamotoj.pikkel.Pikkel
import com.github.yamamotoj.pikkel.PikkelDelegate
import com.mellatro.academia.R
import com.mellatro.academia.extension.createSharedElements
import com.mellatro.academia.extension.loadUrlWithCustomHeader
import com.mellatro.academia.extension.start
import com.mellatro.academia.io.http.UserAgent
import com.mellatro.academia.params.Constants
import com.mellatro.academia.ui.common.view.AcToolbar
import com.mellatro.academia.usecase.ExternalAppFacade
import com.mellatro.academia.util.WebViewManager
import com.mellatro.academia.util.user.AcademiaUserManager
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.kodein
import org.kodein.di.generic.instance

class SimpleWebView : AppCompatActivity(), Pikkel by PikkelDelegate(), KodeinAware {
    /**
     * FileProvider authority used to turn downloaded files into content URIs; getUriForFile needs
     * it to match a provider declared for this app.
     */
    private val authorities = "com.mellatro.academia.fileprovider"
    companion object {
        /**
         * Opens the page with a scene transition; when sharedView is given, its shared elements
         * let it animate into the new screen. The extra keys must match the ones initArguments
         * reads.
         */
        fun start(fragment: Fragment, uri: Uri, title: String? = null, sharedView: View? = null, applyHtmlTitle: Boolean = false) {
            val activity = fragment.requireActivity()
            val compat = if (sharedView == null){
                ActivityOptionsCompat.makeSceneTransitionAnimation(activity)
            } else {
                val param = fragment.createSharedElements(listOf(sharedView))
                ActivityOptionsCompat.makeSceneTransitionAnimation(activity, *param)
            }

            val intent = Intent(fragment.requireContext(), SimpleWebView::class.java)
            intent.putExtra("uri", uri)
            intent.putExtra("title", title)
            intent.putExtra("apply-html-title", applyHtmlTitle)
            intent.start(fragment, compat)
        }

        /**
         * Same as the fragment variant, but it launches from an activity and builds the intent
         * with the application context.
         */
        fun start(activity: Activity, uri: Uri, title: String? = null, sharedView: View? = null, applyHtmlTitle: Boolean = false) {
            val compat = if (sharedView == null){
                ActivityOptionsCompat.makeSceneTransitionAnimation(activity)
            } else {
                val param = activity.createSharedElements(listOf(sharedView))
                ActivityOptionsCompat.makeSceneTransitionAnimation(activity,  *param)
            }

            val intent = Intent(activity.applicationContext, SimpleWebView::class.java)
            intent.putExtra("uri", uri)
            intent.putExtra("title", title)
            intent.putExtra("apply-html-title", applyHtmlTitle)
            intent.start(activity, compat)
        }
    }

    override val kodein: Kodein by kodein()
    private val ua: UserAgent by instance()
    private val manager: AcademiaUserManager by instance()
    private val externalAppFacade: ExternalAppFacade by instance()

    /**
     * These fields are held by Pikkel state delegates, so they survive recreation through
     * saveInstanceState and restoreInstanceState rather than through the intent.
     */
    private var uri: Uri? by state(null)
    private var pageTitle: String? by state(null)
    private var applyHtmlTitle: Boolean by state(false)

    private val downloadCompletedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.let {
                val downloadManager = ContextCompat.getSystemService(this@SimpleWebView, DownloadManager::class.java)
                if (downloadManager != null) {
                    // A missing id extra falls back to 0, and the query below then filters on that
                    // value.
                    val id = it.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0)
                    val type = downloadManager.getMimeTypeForDownloadedFile(id)
                    val query = DownloadManager.Query().apply {
                        setFilterById(id)
                    }
                    val cursor = downloadManager.query(query)
                    // An empty cursor means DownloadManager has no record for this id; the cursor
                    // is closed before returning on every path.
                    if (!cursor.moveToFirst()) { cursor.close(); return }
                    val status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                    // Downloads that did not succeed are ignored, so nothing is opened for them.
                    if (status != DownloadManager.STATUS_SUCCESSFUL) { cursor.close(); return }
                    val uri = Uri.parse(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)))
                    cursor.close()
                    // toFile requires a file-scheme URI, which fits the app's external files
                    // directory set as the destination in setDownloadSettings.
                    val file = uri.toFile()
                    val contentUri = FileProvider.getUriForFile(this@SimpleWebView, authorities, file)
                    sendIntent(contentUri, type)
                }
            }
        }

        // Opens the file in whichever app handles its MIME type and grants that app read access to
        // the content URI.
        private fun sendIntent(contentUri: Uri, mimeType: String) {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.setDataAndType(contentUri, mimeType)
            // resolveActivity returns null when no app can handle the intent, so nothing is
            // started in that case.
            packageManager.resolveActivity(intent, PackageManager.MATCH_ALL) ?: return
            startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simple_web)
        // State is restored before initArguments, so after recreation the saved values are used
        // and the intent extras are not read again.
        restoreInstanceState(savedInstanceState)
        initArguments(savedInstanceState)
        initUIComponents()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveInstanceState(outState)
    }

    override fun onDestroy() {
        super.onDestroy()
        // setDownloadSettings registers the receiver only when a URI was loaded.
        uri?.let { unregisterReceiver(downloadCompletedReceiver) }
    }

    override fun onBackPressed() {
        // Back walks the WebView history first and leaves the activity only when there is no
        // earlier page.
        if (findViewById<WebView>(R.id.webview) != null && findViewById<WebView>(R.id.webview).canGoBack()) {
            findViewById<WebView>(R.id.webview).goBack()
        } else {
            super.onBackPressed()
        }
    }

    private fun initArguments(savedInstanceState: Bundle?) {
        if (savedInstanceState == null) {
            uri =  intent.getParcelableExtra("uri")
            pageTitle = intent.getStringExtra("title")
            applyHtmlTitle = intent.getBooleanExtra("apply-html-title", false)
        }
    }

    private fun initUIComponents() {
        findViewById<AcToolbar>(R.id.webviewToolbar).showBackButton { onBackPressed() }
        // A null or empty title leaves the toolbar without a title.
        if (pageTitle.isNullOrEmpty()) {
            findViewById<AcToolbar>(R.id.webviewToolbar).noTitle()
        } else {
            findViewById<AcToolbar>(R.id.webviewToolbar).setTitle(pageTitle)
        }
        // The elvis only fires when uri is null, because run returns Unit otherwise; a missing URI
        // therefore finishes the activity.
        uri?.run {
            WebViewManager.Builder()
                .webChromeClient(WebChromeClient())
                .webViewClient(object : WebViewClient() {
                    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                        super.onPageStarted(view, url, favicon)
                        // With no explicit title and applyHtmlTitle set, the toolbar is cleared
                        // when each page starts so the previous page's title does not linger. The
                        // title is then set when the page finishes.
                        if (pageTitle.isNullOrEmpty() && applyHtmlTitle) {
                            findViewById<AcToolbar>(R.id.webviewToolbar).noTitle()
                        }
                    }

                    override fun onPageFinished(view: WebView?, url: String?) {
                        super.onPageFinished(view, url)
                        if (pageTitle.isNullOrEmpty() && applyHtmlTitle) {
                            findViewById<AcToolbar>(R.id.webviewToolbar).setTitle(view?.title ?: "")
                        }
                    }

                })
                .userAgent(ua.academia)
                .enableJs()
                .build(findViewById(R.id.webview))
                .loadUrlWithCustomHeader(this, manager)

            // Registering only here keeps registration paired with the uri check in onDestroy.
            setDownloadSettings()
        } ?: finish()
    }

    private fun setDownloadSettings() {
        registerReceiver(downloadCompletedReceiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        findViewById<WebView>(R.id.webview).setDownloadListener { url, userAgent, contentDisposition, mimetype, _ ->
            val uri = Uri.parse(url)
            // For example, attachment; filename="report.pdf" splits into the text before and after
            // filename=, and stripping quotes and spaces leaves report.pdf. A header without
            // filename= cancels the download.
            val splitList = contentDisposition.split("filename=")
            if (splitList.size < 2) return@setDownloadListener

            // substringAfterLast drops any path part, so a/b/c.pdf becomes c.pdf. Rejecting empty,
            // . and .. keeps the name usable as a file inside the Downloads directory.
            val filename = splitList[1].replace("filename=", "").replace("\"", "").trim()
                .substringAfterLast('/')
            if (filename.isEmpty() || filename == "." || filename == "..") return@setDownloadListener
            // An app that can open the MIME type must be installed before anything is downloaded;
            // otherwise a toast names the file.
            if (!externalAppFacade.checkInstalled(applicationContext, mimetype)) {
                Toast.makeText(applicationContext, getString(R.string.error_not_installed, filename),
                    Toast.LENGTH_LONG).show()
                return@setDownloadListener
            }

            // The request carries the WebView's user agent and the cookies for this URL, so the
            // download uses the same session as the page. The file lands in the app's external
            // Downloads directory, with a notification shown during and after the download.
            DownloadManager.Request(uri)
                .addRequestHeader(Constants.USER_AGENT_HEADER, userAgent)
                .addRequestHeader(Constants.COOKIE_HEADER, CookieManager.getInstance().getCookie(url))
                .setMimeType(mimetype)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, filename)
                .let {
                    // If the DownloadManager service is unavailable, enqueue is skipped, but the
                    // downloading toast below still shows.
                    ContextCompat.getSystemService(this, DownloadManager::class.java)?.enqueue(it)
                }

            Toast.makeText(applicationContext, getString(R.string.downloading_message, filename),
                Toast.LENGTH_LONG).show()
        }
    }

}
