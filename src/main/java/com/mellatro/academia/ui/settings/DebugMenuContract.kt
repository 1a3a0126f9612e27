/*
 * Sets out how the debug menu screen and its presenter talk: the presenter loads the registered
 * profile and reports back through gotoRegisterProfile on success or onFailed on error.
 */
package com.mellatro.academia.ui.settings

import androidx.lifecycle.LifecycleObserver

import com.mellatro.academia.model.HttpErrorResponse
import com.mellatro.academia.model.NPRegisterProfile
import com.mellatro.academia.ui.common.BasePresenter

import org.kodein.di.KodeinAware

interface DebugMenuContract {

    interface View : KodeinAware {
        fun bindLifecycle(observer: LifecycleObserver)
        fun gotoRegisterProfile(registeredProfile: NPRegisterProfile)
        fun kill()
        fun onFailed(error: HttpErrorResponse)
    }

    interface Presenter : BasePresenter {
        fun getRegisterProfile()
    }
}
