/*
 * Event reporting a download's id, URI, size and DownloadState; data class equality compares all
 * four.
 */
package com.mellatro.academia.util.observer.event

import android.net.Uri

import com.mellatro.academia.params.DownloadState

data class DownloadStateChangeEvent(
        val uniqueId: String,
        val uri: Uri,
        val size: Long,
        val taskState: DownloadState) : Event
