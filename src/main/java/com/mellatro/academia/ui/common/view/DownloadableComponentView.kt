/*
 * Download indicator view that inflates its layout and hands visibility switching to
 * DownloadableComponentDelegate through interface delegation. updateState records the state and
 * then applies it to the icon and the progress layout.
 */
package com.mellatro.academia.ui.common.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater

import androidx.constraintlayout.widget.ConstraintLayout

import com.mellatro.academia.R
import com.mellatro.academia.params.DownloadState

import kotlinx.android.synthetic.main.view_downloadable_component.view.*

class DownloadableComponentView(context: Context, attrs: AttributeSet? = null)
    : ConstraintLayout(context, attrs), DownloadableComponent by DownloadableComponentDelegate() {
    // Starts as STATE_INITIALIZED, but nothing is drawn for that state until updateState is first
    // called.
    var state: DownloadState = DownloadState.STATE_INITIALIZED

    init {
        LayoutInflater.from(context).inflate(R.layout.view_downloadable_component, this)
    }

    fun updateState(downloadState: DownloadState) {
        state = downloadState
        updateStatus(this, icon, downloadingProgressLayout, downloadState)
    }
}
