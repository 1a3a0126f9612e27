/*
 * Declares the profile registration step's contract. The presenter takes a profile to register and
 * a finish request, while the Kodein-aware, Progressable view reports completion, tag selection
 * for a User, failures and lifecycle binding.
 */
package com.mellatro.academia.ui.registration

import androidx.lifecycle.LifecycleObserver
import com.mellatro.academia.model.HttpErrorResponse
import com.mellatro.academia.model.NPRegisterProfile
import com.mellatro.academia.model.User
import com.mellatro.academia.ui.common.BasePresenter
import com.mellatro.academia.ui.common.Progressable
import org.kodein.di.KodeinAware

interface RegistrationProfileContract {

    interface Presenter : BasePresenter {
        fun doRegistration(registeredProfile: NPRegisterProfile)
        fun finishRegistration()
    }

    interface View : KodeinAware, Progressable {
        fun onComplete()
        fun gotoTagSelect(user: User)
        fun onFailed(error: HttpErrorResponse)
        fun bindLifecycle(lifecycleObserver: LifecycleObserver)
    }
}
