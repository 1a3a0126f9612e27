/*
 * Defines the contract between the login presenter and its view. Presenter calls trigger profile,
 * token and text work, and the view receives the results, errors and navigation targets.
 */
package com.mellatro.academia.ui.login

import com.mellatro.academia.model.HttpErrorResponse
import com.mellatro.academia.model.NPRegisterProfile
import com.mellatro.academia.model.User
import com.mellatro.academia.ui.common.BasePresenter
import com.mellatro.academia.ui.common.Progressable

interface NpLoginContract {

    interface Presenter : BasePresenter {

        fun getProfile()

        fun getAcademiaToken()

        fun createSpannable()
    }

    interface View : Progressable {

        fun onShowNPUserProfile(user: User)

        fun onFailed(error: HttpErrorResponse)

        fun gotoNext(user: User)

        fun gotoRegisterMail(user: User)

        fun gotoRegisterProfile(registeredProfile: NPRegisterProfile)

        /**
         * Enables or disables a button in the view according to the presenter's current state.
         */
        fun onUpdateButtonStatus(isEnable: Boolean)

        fun onBackPressed()
    }
}
