/*
 * Defines the contract between the guidance view and its presenter.
 */
package com.mellatro.academia.ui.guidance

import com.mellatro.academia.model.HttpErrorResponse
import com.mellatro.academia.ui.common.BasePresenter
import com.mellatro.academia.ui.common.Progressable
import com.mellatro.academia.util.tracking.log.param.UpgradeParam

interface AcademiaGuidanceContract {

    interface View : Progressable {

        /**
         * Resolves a shared-element transition name to a view in this screen, or null when there
         * is none.
         */
        fun findSharedView(key: String): android.view.View?

        fun onBackPressed()

        fun onSuccessRegister()

        fun onFailed(error: HttpErrorResponse)

        fun onFailedValidateMailAddress()
    }

    interface Presenter : BasePresenter {

        /**
         * Lets the presenter answer shared-view lookups for the view.
         */
        fun findSharedView(key: String): android.view.View?

        fun sendMailAddress(mailString: String, upgradeParam: UpgradeParam)

        fun sendTrackingBrowse()

        fun sendTrackingSend()
    }
}
