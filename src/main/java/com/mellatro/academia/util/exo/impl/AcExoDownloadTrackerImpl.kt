/*
 * Keeps an in-memory map from media URI to ExoPlayer Download. The map is filled from the download
 * index when the object is built and kept current by a listener on the shared DownloadManager.
 * toggleDownload either asks AcDownloadService to remove an existing download, or builds a
 * DownloadHelper for the URL that matches the quality setting and hands it to
 * StartDownloadDialogHelper. That helper prepares it, may show a confirmation dialog, loads the
 * thumbnail, posts a pre-start event and starts the service. State changes go out to the rest of
 * the app as RxBus events.
 */
package com.mellatro.academia.util.exo.impl

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadHelper
import com.google.android.exoplayer2.offline.DownloadIndex
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.offline.DownloadRequest
import com.google.android.exoplayer2.offline.DownloadService
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.mellatro.academia.R
import com.mellatro.academia.extension.startDownloadServiceWithAction
import com.mellatro.academia.extension.subscribeOnIo
import com.mellatro.academia.io.http.UserAgent
import com.mellatro.academia.io.http.client.HttpClient
import com.mellatro.academia.io.persistence.kvs.client.KVSClient
import com.mellatro.academia.model.DownloadVideo
import com.mellatro.academia.model.DownloadVideoParam
import com.mellatro.academia.model.Video
import com.mellatro.academia.model.VideoSeries
import com.mellatro.academia.model.VideoUrl
import com.mellatro.academia.params.DownloadState
import com.mellatro.academia.params.NetworkSettingType
import com.mellatro.academia.params.VideoQualityType
import com.mellatro.academia.ui.download.AcDownloadService
import com.mellatro.academia.usecase.ImageFacade
import com.mellatro.academia.util.exo.AcExoDownloadManager
import com.mellatro.academia.util.exo.AcExoDownloadTracker
import com.mellatro.academia.util.observer.bus.RxBus
import com.mellatro.academia.util.observer.event.DownloadPreStartEvent
import com.mellatro.academia.util.observer.event.DownloadStateChangeEvent
import com.mellatro.academia.util.observer.event.DownloadedMovieRemoveEvent
import com.mellatro.academia.util.video.VideoDecryptionParamMap
import io.reactivex.rxkotlin.subscribeBy
import java.io.IOException
import java.util.HashMap
import java.util.concurrent.TimeUnit
import okhttp3.CacheControl
import timber.log.Timber

class AcExoDownloadTrackerImpl(

        private val context: Context,

        // バス(Push型の通知や渡し)
        internal val bus: RxBus,

        // Imageファサード
        private val imageFacade: ImageFacade,

        // KVS (Key Value Store)
        internal val kvs: KVSClient,

        // UserAgent
        private val ua: UserAgent,

        // HTTPクライアント
        private val client: HttpClient,

        acDownloadManager: AcExoDownloadManager,

        private val videoDecryptionParamMap: VideoDecryptionParamMap

 ) : AcExoDownloadTracker {
     /**
      * Holds the one pending start flow; a new toggle releases the previous helper before
      * replacing it.
      */
     private var startDownloadDialogHelper: StartDownloadDialogHelper? = null
     private val dataSourceFactory: DataSource.Factory
     /**
      * Keyed by the request URI, so a lookup only matches when the caller passes the same quality
      * URL the download was requested with. Failed entries stay in the map, but the two query
      * methods below treat them as absent.
      */
     private val downloads: MutableMap<Uri, Download> = HashMap()
     private val downloadIndex: DownloadIndex

     override fun getDownloadRequest(uri: Uri): DownloadRequest? {
         val download = downloads[uri]

         // For example, a queued or downloading entry returns its request, while a failed entry or
         // a missing key returns null.
         return if (download != null && download.state != Download.STATE_FAILED) download.request else null
     }

     override fun isDownloaded(uri: Uri): Boolean {
         val download = downloads[uri]

         // Any non-failed state counts, including queued, downloading and removing, so this is
         // true as soon as a download is recorded.
         return download != null && download.state != Download.STATE_FAILED
     }

     /** 次の4つのケースがあります
      * 1. 未ダウンロード -> Downloadを待ち行列に追加
      * 2. ダウンロード中 -> Downloadを開放して、待ち行列から削除
      * 3. ダウンロード完了 -> Downloadを削除
      * 4. Downloadを待ち行列から削除する操作は次のDownload起動のコールバックで通知されて削除されます
      *
      */
     override fun toggleDownload(activity: Activity, series: VideoSeries, movie: Video, extension: String, needConfirmNetwork: Boolean) {
         // URI は Movie の URL
         val uri = Uri.parse(getMovieUri(movie.urls))
         // Becomes the request's custom data, UTF-8 encoded, in buildDownloadRequest.
         val name = uri.toString()

         // Any entry, even a failed one, takes the remove path, so toggling a failed download
         // removes it rather than retrying.
         val download = downloads[uri]
         if (download != null) {
             // ダウンロード削除
             DownloadService.sendRemoveDownload(context, AcDownloadService::class.java, download.request.id, false)
         } else {
             // Stores the decryption parameter for these URLs under the movie id before
             // preparation starts.
             videoDecryptionParamMap.put(movie.urls, movie.id)

             // Releases the previous helper's DownloadHelper, so a prepare that was never
             // confirmed does not keep its resources.
             startDownloadDialogHelper?.release()

             // Throws IllegalStateException for content types other than HLS and progressive.
             val downloadHelper = getDownloadHelper(uri, extension)
             // Constructing the helper starts preparation; the outcome arrives later in onPrepared
             // or onPrepareError.
             startDownloadDialogHelper = StartDownloadDialogHelper(activity, downloadHelper, name, series, movie, needConfirmNetwork)
         }
     }

     override fun toggleDownloadOffline(downloadVideo: DownloadVideo, extension: String) {
         // Uses the stored URL directly instead of the current quality setting, so it matches the
         // URI the download was keyed by.
         val uri = Uri.parse(downloadVideo.movieUrl)

         val download = downloads[uri]
         if (download != null) {
             DownloadService.sendRemoveDownload(context, AcDownloadService::class.java, download.request.id, false)
         }
     }

     init {
         dataSourceFactory = DefaultHttpDataSourceFactory(ua.academia)
         // Taken from the same DownloadManager the service uses, so loadDownloads reads the
         // persisted records the service works on.
         downloadIndex = acDownloadManager.downloadManager.downloadIndex

         acDownloadManager.downloadManager.addListener(DownloadManagerListener())

         loadDownloads()
     }

     // 保存済みのダウンロードを読み込む
     private fun loadDownloads() {
         try {
             // use closes the cursor even if reading a row throws.
             downloadIndex.getDownloads().use { loadedDownloads ->
                 while (loadedDownloads.moveToNext()) {
                     val download = loadedDownloads.download
                     // If two rows share a URI, the later row overwrites the earlier one.
                     downloads[download.request.uri] = download
                 }
             }
         } catch (e: IOException) {
             // On failure the map keeps whatever rows were read before the error, possibly none.
             Timber.w(e, "Failed to query downloads")
         }
     }

     private inner class DownloadManagerListener : DownloadManager.Listener {
         override fun onDownloadChanged(downloadManager: DownloadManager, download: Download, finalException: Exception?) {
             // Recorded before any filtering, so queued and stopped states are tracked even though
             // they are not broadcast.
             downloads[download.request.uri] = download
             val downloadState: DownloadState
             // Any state not listed, for example one added to a newer library version, is reported
             // as failed.
             when (download.state) {
                 Download.STATE_QUEUED -> downloadState = DownloadState.STATE_QUEUED
                 Download.STATE_STOPPED -> downloadState = DownloadState.STATE_STOPPED
                 Download.STATE_DOWNLOADING -> downloadState = DownloadState.STATE_STARTED
                 Download.STATE_COMPLETED -> downloadState = DownloadState.STATE_COMPLETED
                 Download.STATE_FAILED -> downloadState = DownloadState.STATE_FAILED
                 Download.STATE_REMOVING -> downloadState = DownloadState.STATE_REMOVING
                 else -> downloadState = DownloadState.STATE_FAILED
             }
             // Removal sends only the remove event and never a state-change event.
             if (downloadState == DownloadState.STATE_REMOVING) {
                 bus.send(DownloadedMovieRemoveEvent(download.request.uri))
                 return
             }

             // RxBusで呼び出し元に通知する
             if (downloadState == DownloadState.STATE_STARTED || downloadState == DownloadState.STATE_COMPLETED || downloadState == DownloadState.STATE_FAILED) {
                 // Queued and stopped states end without an event; the event carries
                 // bytesDownloaded as the progress value.
                 bus.send(DownloadStateChangeEvent(download.request.id, download.request.uri, download.bytesDownloaded, downloadState))
             }
         }

         override fun onDownloadRemoved(downloadManager: DownloadManager, download: Download) {
             // The entry disappears only when removal finishes, so isDownloaded stays true while
             // the state is removing.
             downloads.remove(download.request.uri)
         }


     }

     override fun onInitialized(downloadManager: DownloadManager) {
         // Do nothing.
     }

     override fun onIdle(downloadManager: DownloadManager) {
         // Do nothing.
     }

    /**
     * Drives one start attempt: preparation begins in init, then onPrepared either shows a dialog,
     * whose OK button leads to onClick, or proceeds at once.
     */
    inner class StartDownloadDialogHelper(
            activity: Activity,
            // ExoPlayerのダウンロード管理ユーティリティ
            private val downloadHelper: DownloadHelper,
            // DownloadRequestのデータに使う文字列
            private val name: String,
            internal val series: VideoSeries,
            internal val movie: Video,
            internal val isConfirmAny: Boolean = false
    ) : DownloadHelper.Callback, DialogInterface.OnClickListener, DialogInterface.OnDismissListener {
        private val builder: AlertDialog.Builder
        private var fragmentManager: FragmentManager
        /**
         * Inflated in init and attached to the dialog only on the confirmation path.
         */
        private val dialogView: View
        /**
         * With isConfirmAny the user must press OK before anything starts; otherwise the request
         * is built and started right away.
         */
        override fun onPrepared(helper: DownloadHelper) {
            // ダウンロード前確認
            if (isConfirmAny) {
                // 3G/LTE未同意の場合
                builder.setView(dialogView)
                builder.create().show()
            } else {
                // Wifi
                val dowloadRequest = buildDownloadRequest()

                // A non-progressive request with no stream keys starts nothing and shows no message.
                if (dowloadRequest.streamKeys.isEmpty() && downloadHelper.periodCount > 0) {
                    return
                }

                proceedDownload(dowloadRequest)
            }
        }

        override fun onPrepareError(helper: DownloadHelper, e: IOException) {
            Timber.e(e, "Failed to prepare download")
            // The failure is only logged; the helper is released and the user sees no message.
            release()
        }

        fun release() {
            downloadHelper.release();
        }

        override fun onDismiss(dialogInterface: DialogInterface) {
            downloadHelper.release()
        }

        override fun onClick(dialog: DialogInterface, which: Int) {
            val dowloadRequest = buildDownloadRequest()

            // Same guard as in onPrepared: nothing starts when no stream keys were chosen for
            // content with periods.
            if (dowloadRequest.streamKeys.isEmpty() && downloadHelper.periodCount > 0) {
                return
            }

            proceedDownload(dowloadRequest)
        }

        fun proceedDownload(dowloadRequest: DownloadRequest) {
            // The download starts only after the thumbnail loads; onError is empty, so a failed
            // thumbnail load sends no event and starts nothing. The network setting is ANY after
            // confirmation and otherwise the user's stored setting, and a null movie URL is sent
            // as an empty string.
            imageFacade.load(movie.thumbnailImageUrl).subscribeOnIo().subscribeBy(
                onError = {},
                onSuccess = {
                    bus.send(DownloadPreStartEvent(series, movie, getMovieUri(movie.urls) ?: "", it))
                    startDownload(DownloadVideoParam(if (isConfirmAny)
                        NetworkSettingType.ANY.ordinal
                    else
                        NetworkSettingType.of(kvs.userDomestic.networkSetting).ordinal, movie.title, movie.thumbnailImageUrl, dowloadRequest.uri.toString(),
                        series.id
                        ))
                }
            )
        }

        internal fun startDownload(param: DownloadVideoParam) {
            // Builds a fresh request from the same helper and name instead of reusing the one
            // checked in proceedDownload.
            startServiceWithAction(buildDownloadRequest(), param)
        }

        private fun buildDownloadRequest(): DownloadRequest {
            // The name bytes become the request data, so each stored download carries the URL
            // string it was requested with.
            return downloadHelper.getDownloadRequest(Util.getUtf8Bytes(name))
        }

        init {
            // OK routes to onClick; cancel has no listener and only closes the dialog.
            builder = AlertDialog.Builder(activity)
                    .setTitle(R.string.exo_download_description)
                    .setPositiveButton(android.R.string.ok, this)
                    .setNegativeButton(android.R.string.cancel, null)

            if (isConfirmAny) {
                builder.setMessage(R.string.menu_download_any_confirm)
            }

            // Inflated with the builder's context so the view follows the dialog theme.
            dialogView = LayoutInflater.from(builder.context).inflate(R.layout.start_download_dialog, null)
            fragmentManager = (activity as FragmentActivity).supportFragmentManager
            // Called last because the callbacks use builder and dialogView, which must already be
            // assigned.
            downloadHelper.prepare(this)
        }
    }

    // 決められたURLからダウンロード用のDownloadHelperを作成する
    private fun getDownloadHelper(uri: Uri, extension: String): DownloadHelper {
        val downloadHelper: DownloadHelper
        // The extension overrides the one in the path; for example, "m3u8" yields TYPE_HLS even
        // when the URL has no suffix.
        val type = Util.inferContentType(uri, extension)
        when (type) {
            // HLS goes through the app's OkHttp client with the UserAgent, and its Cache-Control
            // lets responses up to 15 minutes old be served from cache.
            C.TYPE_HLS ->
                downloadHelper = DownloadHelper.forHls(context, uri,
                        OkHttpDataSourceFactory(
                                client.hlsClient, ua.academia,
                                CacheControl.Builder().maxAge(15, TimeUnit.MINUTES).build()),
                        DefaultRenderersFactory(context))
            // Progressive media uses the library's default data source, without the OkHttp client
            // or the cache header.
            C.TYPE_OTHER ->
                downloadHelper = DownloadHelper.forProgressive(context, uri)
            else -> throw IllegalStateException("Unsupported type: $type")
        }
        return downloadHelper
    }

    private fun startServiceWithAction(request: DownloadRequest, param: DownloadVideoParam = DownloadVideoParam.empty()) {
        // Callers that pass no param get DownloadVideoParam.empty().
        startDownloadServiceWithAction(context, request, false, param)
    }

    // ダウンロード画質の設定に応じた動画URLを返す
    internal fun getMovieUri(urls: VideoUrl): String? {
        // Only HIGH selects urls.high; every other stored value, including an unrecognized one,
        // selects urls.low. Either value may be null.
        return when (VideoQualityType.of(kvs.userDomestic.downloadQuality)) {
            VideoQualityType.HIGH -> urls.high
            else -> urls.low
        }
    }

}
