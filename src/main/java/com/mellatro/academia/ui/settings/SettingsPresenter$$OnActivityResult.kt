/*
 * Routes activity results to SettingsPresenter: a profile result makes the presenter call
 * onUpdateSelf on its view, and true marks that result as handled.
 */
package com.mellatro.academia.ui.settings

import android.content.Intent
import com.mellatro.academia.params.Constants
import onactivityresult.internal.IOnActivityResult

class `SettingsPresenter$$OnActivityResult`<T: SettingsPresenter> : IOnActivityResult<T> {
    override fun onResult(presenter: T, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Only Constants.REQUEST_CODE_PROFILE is handled; false leaves other codes unclaimed.
        return when (requestCode) {
            Constants.REQUEST_CODE_PROFILE -> {
                presenter.onResult()
                true
            }
            else -> false
        }
    }
}
