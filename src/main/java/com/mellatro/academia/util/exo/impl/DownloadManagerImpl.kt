/*
 * Builds the app's ExoPlayer DownloadManager around a DefaultDownloadIndex stored in the shared
 * database. Construction first migrates two legacy action files from the download directory into
 * that index. The manager itself is created only on first access of downloadManager, which also
 * forces the download cache to be built. Downloads read through a CacheDataSource that writes into
 * that cache and fetches missing data over OkHttp.
 */
package com.mellatro.academia.util.exo.impl

import android.content.Context
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory
import com.google.android.exoplayer2.offline.ActionFileUpgradeUtil
import com.google.android.exoplayer2.offline.DefaultDownloadIndex
import com.google.android.exoplayer2.offline.DefaultDownloaderFactory
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.upstream.cache.CacheDataSource
import com.mellatro.academia.io.http.UserAgent
import com.mellatro.academia.io.http.client.HttpClient
import com.mellatro.academia.params.Constants
import com.mellatro.academia.util.exo.AcExoDatabaseProvider
import com.mellatro.academia.util.exo.AcExoDownloadManager
import com.mellatro.academia.util.exo.DownloadCache
import com.mellatro.academia.util.exo.DownloadDirectory
import okhttp3.CacheControl
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

@Suppress("DEPRECATION")
class DownloadManagerImpl(
    private val context: Context,
    private val cache: DownloadCache,
    private val dir: DownloadDirectory,
    private val ua: UserAgent,
    dbProvider: AcExoDatabaseProvider,
    private val client: HttpClient
) : AcExoDownloadManager {

    /**
     * Legacy action file names, resolved inside the download directory.
     */
    companion object {
        private const val DOWNLOAD_ACTION_FILE = "actions"
        private const val DOWNLOAD_TRACKER_ACTION_FILE = "tracked_actions"
    }

    /**
     * Must stay declared above the init block: initializers run in order, and the migration writes
     * into this index.
     */
    private var downloadIndex = DefaultDownloadIndex(dbProvider.provider)

    init {
        migrateActionFileIfNeeded()
    }

    override val downloadManager: DownloadManager by lazy { initDownloadManager() }

    private fun initDownloadManager(): DownloadManager {
        // Requests accept cached HTTP responses up to fifteen minutes old, and at most
        // MAX_SIMULTANEOUS_DOWNLOADS downloads run at once.
        return DownloadManager(
            context,
            downloadIndex,
            DefaultDownloaderFactory(
                CacheDataSource.Factory().setCache(cache.acExoCache).setUpstreamDataSourceFactory(
                    OkHttpDataSourceFactory(
                        client.hlsClient,
                        ua.academia,
                        CacheControl.Builder().maxAge(15, TimeUnit.MINUTES).build()
                    )
                )
            )
        ).apply {
            maxParallelDownloads = Constants.MAX_SIMULTANEOUS_DOWNLOADS
        }
    }

    private fun migrateActionFileIfNeeded() {
        // Entries from the tracked-actions file are added as completed; entries from the plain
        // actions file are not.
        upgradeActionFile(DOWNLOAD_ACTION_FILE, downloadIndex, false)
        upgradeActionFile(DOWNLOAD_TRACKER_ACTION_FILE, downloadIndex, true)
    }

    private fun upgradeActionFile(
        fileName: String,
        downloadIndex: DefaultDownloadIndex,
        addNewDownloadsAsCompleted: Boolean
    ) {
        try {
            // A null id provider keeps each request's own id, and with deleteOnFailure set to true
            // the file is removed even when parsing fails.
            ActionFileUpgradeUtil.upgradeAndDelete(
                File(dir.downloadDirectory, fileName),
                null,
                downloadIndex,
                true,
                addNewDownloadsAsCompleted
            )
        } catch (e: IOException) {
            // Migration is best-effort; failures are ignored.
        }
    }
}
