/*
 * Defines the mute-list screen's view and presenter roles. The presenter fetches muted users page
 * by page and unmutes a user by id. The view receives each page through onUpdateMuteList or an
 * HTTP error through onFailed.
 */
package com.mellatro.academia.ui.settings.mute

import androidx.lifecycle.LifecycleObserver

import com.mellatro.academia.model.HttpErrorResponse
import com.mellatro.academia.model.User
import com.mellatro.academia.params.PageRequestParam
import com.mellatro.academia.params.Paginatable
import com.mellatro.academia.ui.common.BasePresenter
import com.mellatro.academia.ui.common.Progressable

import org.kodein.di.KodeinAware

interface MuteListContract {
    interface View : Progressable, KodeinAware {
        fun bindLifecycle(observer: LifecycleObserver)
        fun onUpdateMuteList(list: Paginatable<User>)
        fun onFailed(error: HttpErrorResponse)
    }

    interface Presenter : BasePresenter {
        fun fetchMuteUser(param: PageRequestParam = PageRequestParam())
        fun deleteMuteUser(targetUserId: Long)
    }
}
