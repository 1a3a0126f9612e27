/*
 * Declares the mail login screen's view, which shows progress, toggles its button, reports
 * failures and moves on with a user, and its presenter, which builds a spannable and logs in.
 */
package com.mellatro.academia.ui.login

import com.mellatro.academia.model.HttpErrorResponse
import com.mellatro.academia.model.User
import com.mellatro.academia.ui.common.BasePresenter
import com.mellatro.academia.ui.common.Progressable

interface MailLoginContract {
    interface View : Progressable {
        fun onBackPressed()
        fun onUpdateButtonStatus(isEnable: Boolean)
        fun onFailed(error: HttpErrorResponse)
        fun gotoNext(user: User)
    }

    interface Presenter : BasePresenter {
        fun createSpannable()
        fun loginNP(userName: String, password: String)
    }
}
