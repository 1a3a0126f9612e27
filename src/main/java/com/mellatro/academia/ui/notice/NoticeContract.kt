/*
 * Sets the two sides of the notices screen: the view handles back navigation and HTTP failures and
 * shows progress, while the presenter loads, refreshes and pages notifications.
 */
package com.mellatro.academia.ui.notice

import com.mellatro.academia.model.HttpErrorResponse
import com.mellatro.academia.params.PageRequestParam
import com.mellatro.academia.ui.common.BasePresenter
import com.mellatro.academia.ui.common.Progressable

import org.kodein.di.KodeinAware

interface NoticeContract {

    interface View : KodeinAware, Progressable {
        fun onBackPressed()
        fun onFailed(error: HttpErrorResponse)
    }

    interface Presenter : BasePresenter {
        fun refresh()
        fun initList()
        fun refreshIfNeeded()
        fun showGenericError(message: String)
        fun getNotifications(param: PageRequestParam = PageRequestParam())
    }
}
