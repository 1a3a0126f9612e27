/*
 * Exposes the File used for downloads together with a call that clears it.
 */
package com.mellatro.academia.util.exo

import java.io.File

interface DownloadDirectory {
  val downloadDirectory: File

  fun clearDirectory()
}
