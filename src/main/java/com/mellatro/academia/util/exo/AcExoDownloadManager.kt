/*
 * Gives callers an ExoPlayer DownloadManager behind an interface, hiding how it is built.
 */
package com.mellatro.academia.util.exo

import com.google.android.exoplayer2.offline.DownloadManager

interface AcExoDownloadManager {
  val downloadManager: DownloadManager
}
