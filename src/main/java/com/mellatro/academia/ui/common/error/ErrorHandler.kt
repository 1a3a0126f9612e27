/*
 * Declares how a screen reports an HttpErrorResponse on a view, with optional message and retry
 * callbacks.
 */
package com.mellatro.academia.ui.common.error

import android.view.View
import com.mellatro.academia.model.HttpErrorResponse

interface ErrorHandler {

    fun showError(
            view: View,
            error: HttpErrorResponse,
            func: ((String) -> Unit)? = null,
            retryCallback: (() -> Unit)? = null
    )
}
