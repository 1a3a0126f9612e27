/*
 * Defines the contract between the login screen and its presenter. The presenter receives the
 * credentials through loginNP, and the view is told to show the failure, move on to the next
 * screen, or go to profile or mail registration.
 */
package com.mellatro.academia.ui.login

import com.mellatro.academia.model.HttpErrorResponse
import com.mellatro.academia.model.NPRegisterProfile
import com.mellatro.academia.model.User
import com.mellatro.academia.ui.common.BasePresenter
import com.mellatro.academia.ui.common.Progressable
import org.kodein.di.KodeinAware

interface LoginContract {
    /**
     * Views also implement KodeinAware, so a presenter can get its dependencies from the view's
     * container.
     */
    interface View : Progressable, KodeinAware {
        fun onFailed(error: HttpErrorResponse)
        fun onBackPressed()
        fun gotoNext(user: User)
        fun gotoRegisterProfile(registeredProfile: NPRegisterProfile)
        fun gotoRegisterMail(user: User)
    }

    interface Presenter : BasePresenter {
        fun loginNP(userName: String, password: String)
    }
}
