package com.mellatro.academia.ui.settings

import android.content.Intent
import onactivityresult.internal.IOnActivityResult

class `SettingsPresenter$$OnActivityResult`<T: SettingsPresenter> : IOnActivityResult<T> {
    override fun onResult(presenter: T, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Only request code 5 is handled; false leaves other codes unclaimed.
        return when (requestCode) {
            5 -> {
                presenter.onResult()
                true
            }
            else -> false
        }
    }
}
