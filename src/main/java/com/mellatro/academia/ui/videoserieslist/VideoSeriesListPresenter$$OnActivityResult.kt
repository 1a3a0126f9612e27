package com.mellatro.academia.ui.videoserieslist

import android.content.Intent
import com.mellatro.academia.params.Constants
import onactivityresult.internal.IOnActivityResult

// Class name is fixed: the OnActivityResult library resolves it by name from the presenter class.
class `VideoSeriesListPresenter$$OnActivityResult`<T : VideoSeriesListPresenter> : IOnActivityResult<T> {

    /**
     * Only Constants.REQUEST_CODE_MOOC_PLAYER reloads the archive list and returns true; others
     * return false.
     */
    override fun onResult(presenter: T, requestCode: Int, resultCode: Int, data: Intent?): Boolean = when (requestCode) {
        Constants.REQUEST_CODE_MOOC_PLAYER -> {
            presenter.onResult()
            true
        }
        else -> false
    }
}
