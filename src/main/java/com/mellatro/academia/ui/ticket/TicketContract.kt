package com.mellatro.academia.ui.ticket

import com.mellatro.academia.model.HttpErrorResponse
import com.mellatro.academia.ui.common.Progressable

/**
 * The contract for the ticket view, covering progress display, back navigation, error reporting
 * and shared element lookup.
 */
interface TicketContract {
    interface View: Progressable {
        fun onBackPressed()
        fun onFailed(error: HttpErrorResponse)
        fun findSharedView(key: String): android.view.View?
    }
}
