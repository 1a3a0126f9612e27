/*
 * Routes an activity result to the presenter by request code and returns true only when it handled
 * it, so the caller can tell consumed results apart.
 */
package com.mellatro.academia.ui.top

import android.content.Intent
import com.mellatro.academia.params.Constants

import onactivityresult.internal.IOnActivityResult

open class `TopPresenter$$OnActivityResult`<T: TopPresenter>: IOnActivityResult<T> {
    override fun onResult(presenter: T, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        return when(requestCode){
            // Results for Constants.REQUEST_CODE_SETTING refresh the user's own info
            Constants.REQUEST_CODE_SETTING -> {
                presenter.onResult()
                true
            }
            else -> {
                // Any other request code is reported as not handled.
                false
            }
        }
    }
}
