/*
 * Contract for switching a download indicator's image and progress views to match a DownloadState.
 */
package com.mellatro.academia.ui.common.view

import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import com.mellatro.academia.params.DownloadState

interface DownloadableComponent {
    fun updateStatus(container: ViewGroup, image: ImageView, progress: FrameLayout, state: DownloadState)
}
