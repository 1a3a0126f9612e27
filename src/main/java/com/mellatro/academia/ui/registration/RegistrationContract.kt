/*
 * Defines the registration view/presenter pair: the presenter takes a user name and password for
 * loginNP, and the view either moves on with the User or shows the HTTP error.
 */
package com.mellatro.academia.ui.registration

import com.mellatro.academia.model.HttpErrorResponse
import com.mellatro.academia.model.User
import com.mellatro.academia.ui.common.BasePresenter
import com.mellatro.academia.ui.common.Progressable
import org.kodein.di.KodeinAware

interface RegistrationContract {

    /**
     * The inherited interfaces also give the view its Kodein dependencies and progress display.
     */
    interface View : KodeinAware, Progressable {
        fun gotoNext(user: User)
        fun onFailed(error: HttpErrorResponse)
        fun onBackPressed()
    }

    interface Presenter : BasePresenter {
        fun loginNP(userName: String, password: String)
    }
}
