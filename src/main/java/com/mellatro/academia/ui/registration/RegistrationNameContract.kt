/*
 * Declares the contract for the registration name step: the view accepts lifecycle observers, and
 * the presenter starts registration.
 */
package com.mellatro.academia.ui.registration

import androidx.lifecycle.LifecycleObserver

import com.mellatro.academia.ui.common.BasePresenter

import org.kodein.di.KodeinAware

interface RegistrationNameContract {
    interface View : KodeinAware {
        fun bindLifecycle(observer: LifecycleObserver)
    }

    interface Presenter : BasePresenter {
        fun startRegistration()
    }
}
