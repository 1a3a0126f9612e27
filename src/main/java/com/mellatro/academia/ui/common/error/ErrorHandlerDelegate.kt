/*
 * Implements ErrorHandler. Cancelled errors are dropped silently, and any attached throwable is
 * logged to Crashlytics. After that, either the generic error string is passed to func, or the
 * error is shown on the view through the showError extension, with a retry action when
 * retryCallback is given.
 */
package com.mellatro.academia.ui.common.error

import android.view.View
import com.crashlytics.android.Crashlytics
import com.mellatro.academia.R
import com.mellatro.academia.extension.showError
import com.mellatro.academia.model.HttpErrorResponse

class ErrorHandlerDelegate : ErrorHandler {

    override fun showError(view: View, error: HttpErrorResponse, func: ((String) -> Unit)?, retryCallback: (() -> Unit)?) {
        if (error.isCancelled) {
            return
        } else {
            error.throwable?.let { Crashlytics.logException(it) }
        }

        if (error.showGenericError) {
            val genericMessage = view.context.getString(R.string.generic_error_message)
            func?.invoke(genericMessage)
        } else {
            retryCallback?.let {
                view.showError(error, it)
                // Returning here stops the plain view.showError below from also running and
                // showing the error twice.
                return
            }
            view.showError(error)
        }
    }
}
