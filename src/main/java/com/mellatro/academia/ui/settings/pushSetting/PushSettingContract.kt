/*
 * Declares the presenter and view interfaces for the push-settings screen; the view also has
 * Progressable behaviour and receives HTTP errors through onFailed.
 */
package com.mellatro.academia.ui.settings.pushSetting

import com.mellatro.academia.model.HttpErrorResponse
import com.mellatro.academia.ui.common.BasePresenter
import com.mellatro.academia.ui.common.Progressable

interface PushSettingContract {

    interface Presenter : BasePresenter {
        fun initToolbar()
        fun initList()
        fun showGenericError(message: String)
        fun getCategories()
    }

    interface View : Progressable {
        fun onBackPressed()
        fun onFailed(error: HttpErrorResponse)
    }
}
