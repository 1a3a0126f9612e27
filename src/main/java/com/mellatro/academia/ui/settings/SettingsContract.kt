/*
 * Pairs a settings presenter with its view: the presenter starts settings, auto-play, logout and
 * download-alert work, and the view receives each outcome through callbacks.
 */
package com.mellatro.academia.ui.settings

import androidx.lifecycle.LifecycleObserver
import com.mellatro.academia.model.HttpErrorResponse
import com.mellatro.academia.model.UserTag
import com.mellatro.academia.ui.common.BasePresenter
import org.kodein.di.KodeinAware

interface SettingsContract {

    interface Presenter: BasePresenter {

        fun logOut()

        fun getSettings()

        fun updateAutoPlay(autoPlay: Boolean)

        fun checkDownloadContentsAlert()
    }

    interface View: KodeinAware {

        fun bindLifecycle(observer: LifecycleObserver)

        fun onUpdateSelf()

        /**
         * Receives only the auto-play flag from the video settings, alongside the user's tags.
         */
        fun onGetSettings(autoPlay: Boolean, tags: List<UserTag>)

        fun onFailed(error: HttpErrorResponse)

        fun onCheckDownloadContentsAlert(needAlert: Boolean)
    }
}
