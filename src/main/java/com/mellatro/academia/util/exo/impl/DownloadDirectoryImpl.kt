/*
 * Resolves the download directory once, on first use, preferring the app's external files folder
 * and otherwise internal storage, and can delete it with all its contents.
 */
package com.mellatro.academia.util.exo.impl

import android.content.Context
import com.mellatro.academia.util.exo.DownloadDirectory
import java.io.File

class DownloadDirectoryImpl(private val context: Context) : DownloadDirectory {

    override val downloadDirectory: File by lazy { initDownloadDir() }

    override fun clearDirectory() {
        downloadDirectory?.deleteRecursively()
    }

    /**
     * Falls back to internal storage when external storage is unavailable.
     */
    private fun initDownloadDir(): File =
        context.getExternalFilesDir(null) ?: context.filesDir
}
