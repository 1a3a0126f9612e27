/*
 * Maps a DownloadState onto an image and a progress container. Every handled state except
 * STATE_STARTED hides the progress container and shows the image with a state-specific drawable.
 * STATE_STARTED instead shows only the progress container. Any other state falls to the empty else
 * branch and leaves both views as they were.
 */
package com.mellatro.academia.ui.common.view

import android.widget.FrameLayout
import android.widget.ImageView
import android.view.ViewGroup

import com.mellatro.academia.R
import com.mellatro.academia.extension.gone
import com.mellatro.academia.extension.show
import com.mellatro.academia.params.DownloadState

class DownloadableComponentDelegate: DownloadableComponent {

    override fun updateStatus(
        container: ViewGroup,
        image: ImageView,
        progress: FrameLayout,
        state: DownloadState
    ) {
        when (state) {
            DownloadState.STATE_INITIALIZED -> {
                progress.gone()
                image.show()
                image.setImageResource(R.drawable.ic_download_initialized)
            }
            // 終了
            DownloadState.STATE_COMPLETED -> {
                progress.gone()
                image.show()
                image.setImageResource(R.drawable.ic_downloaded)
            }
            // 失敗時
            DownloadState.STATE_FAILED -> {
                progress.gone()
                image.show()
                image.setImageResource(R.drawable.ic_download_alert)
            }
            // 開始時
            DownloadState.STATE_STARTED -> {
                // This is the only branch that hides the image, and it leaves the image's drawable
                // unchanged.
                progress.show()
                image.gone()
            }
            DownloadState.STATE_DOWNLOADABLE -> {
                progress.gone()
                image.show()
                image.setImageResource(R.drawable.ic_downloadable)
            }
            else -> {}
        }
    }
}
