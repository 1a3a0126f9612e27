/*
 * Looks up and toggles ExoPlayer downloads by URI. As a DownloadManager.Listener, it can also
 * receive the manager's download callbacks. toggleDownload works from an Activity plus series and
 * video models, while toggleDownloadOffline needs only a stored DownloadVideo.
 */
package com.mellatro.academia.util.exo

import android.app.Activity
import android.net.Uri
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.offline.DownloadRequest
import com.mellatro.academia.model.DownloadVideo
import com.mellatro.academia.model.Video
import com.mellatro.academia.model.VideoSeries

interface AcExoDownloadTracker : DownloadManager.Listener {
  fun getDownloadRequest(uri: Uri): DownloadRequest?
  fun isDownloaded(uri: Uri): Boolean
  /**
   * The defaults leave extension empty and network confirmation off, so callers may pass only
   * activity, series and movie.
   */
  fun toggleDownload(
      activity: Activity,
      series: VideoSeries,
      movie: Video,
      extension: String = "",
      needConfirmNetwork: Boolean = false
  )

  fun toggleDownloadOffline(
      downloadVideo: DownloadVideo,
      extension: String = ""
  )
}
