/*
 * Event carrying a single Uri for subscribers to act on.
 */
package com.mellatro.academia.util.observer.event

import android.net.Uri

data class DownloadedMovieRemoveEvent(val uri: Uri) : Event
