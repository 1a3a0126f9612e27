/*
 * Defines the contract for mail registration. The presenter takes an address and password (plus a
 * user when registering) and reports back only through the View: progress through Progressable,
 * success through onComplete with or without the registered profile, and failure through either an
 * HTTP error or a general error response.
 */
package com.mellatro.academia.ui.registration

import androidx.lifecycle.LifecycleObserver
import com.mellatro.academia.model.ErrorResponse
import com.mellatro.academia.model.HttpErrorResponse
import com.mellatro.academia.model.NPRegisterProfile
import com.mellatro.academia.model.User
import com.mellatro.academia.ui.common.BasePresenter
import com.mellatro.academia.ui.common.Progressable
import org.kodein.di.KodeinAware

interface RegistrationByMailContent {

    interface View: KodeinAware, Progressable {
        fun onComplete()
        fun onComplete(registeredProfile: NPRegisterProfile)
        fun onFailed(error: HttpErrorResponse)
        fun onFailed(error: ErrorResponse)
        fun bindLifecycle(observer: LifecycleObserver)
    }

    interface Presenter : BasePresenter {
        fun doRegistration(mailAddress: String, password: String, user: User)
        fun authenticate(mailAddress: String, password: String)
    }
}
