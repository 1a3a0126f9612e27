/*
 * Hands an activity result to the presenter. It returns true only when the result was handled,
 * which happens only for the application request code with RESULT_OK.
 */
package com.mellatro.academia.ui.eventlist

import android.app.Activity
import android.content.Intent
import com.mellatro.academia.params.Constants
import onactivityresult.internal.IOnActivityResult

class `EventListPresenter$$OnActivityResult`<T : EventListPresenter> : IOnActivityResult<T> {
    override fun onResult(presenter: T, requestCode: Int, resultCode: Int, data: Intent?): Boolean {

        // The application request code finishing with RESULT_OK refreshes the event list
        if (requestCode == Constants.REQUEST_CODE_APPLICATION && resultCode == Activity.RESULT_OK) {
            presenter.onResult()
            return true
        } else {
            // Any other request code or result code is left for other handlers.
            return false
        }
    }
}
