/*
 * Event with a series and a video, plus an optional URL that defaults to empty and a thumbnail
 * that defaults to null.
 */
package com.mellatro.academia.util.observer.event

import android.graphics.Bitmap

import com.mellatro.academia.model.Video
import com.mellatro.academia.model.VideoSeries

data class DownloadPreStartEvent(
        val series: VideoSeries,
        val movie: Video,
        val movieUrl: String = "",
        val thumbnail: Bitmap? = null) : Event
