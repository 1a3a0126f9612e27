package com.mellatro.academia.ui.videoserieslist

import android.content.Intent
import onactivityresult.internal.IOnActivityResult

// Class name is fixed: the OnActivityResult library resolves it by name from the presenter class.
class `VideoSeriesListPresenter$$OnActivityResult`<T : VideoSeriesListPresenter> : IOnActivityResult<T> {

    /**
     * Only request code 8 reloads the archive list and returns true; others return false.
     */
    override fun onResult(presenter: T, requestCode: Int, resultCode: Int, data: Intent?): Boolean = when (requestCode) {
        8 -> {
            presenter.onResult()
            true
        }
        else -> false
    }
}
