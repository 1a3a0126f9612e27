/*
 * Pairs the launcher screen with its presenter. The presenter receives the launch intent and
 * checks the account, then answers through the View's goto methods or onFailed.
 */
package com.mellatro.academia.ui.main

import android.content.Intent
import androidx.lifecycle.LifecycleObserver
import com.mellatro.academia.model.HttpErrorResponse
import com.mellatro.academia.model.NPRegisterProfile
import com.mellatro.academia.model.User
import com.mellatro.academia.ui.common.BasePresenter
import org.kodein.di.KodeinAware

interface BootstrapContract {

    interface View : KodeinAware {
        fun bindLifecycle(observer: LifecycleObserver)

        fun gotoWelcome()

        fun gotoRegisterProfile(registeredProfile: NPRegisterProfile)

        fun gotoLogin(user: User)

        fun gotoTop(user: User)

        fun onFailed(error: HttpErrorResponse)
    }

    /**
     * BootstrapActivity calls handlePendingScheme before checkUserLifecycle, both inside onCreate.
     */
    interface Presenter : BasePresenter {
        fun handlePendingScheme(intent: Intent)

        fun checkUserLifecycle()
    }
}
