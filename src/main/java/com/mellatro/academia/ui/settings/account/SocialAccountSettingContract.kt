/*
 * Defines the presenter and view contract for the social account settings screen. The presenter
 * fetches the connection status and connects or disconnects Facebook and Twitter. The view
 * receives results through onGetSocialAccountStatus, updateSocialStatus and onFailed, and it
 * handles the confirmation prompts and the start of each provider's connection flow.
 */
package com.mellatro.academia.ui.settings.account

import androidx.lifecycle.LifecycleObserver
import com.mellatro.academia.model.HttpErrorResponse
import com.mellatro.academia.model.NPSocialConnectionStatus
import com.mellatro.academia.params.SocialAccountType
import com.mellatro.academia.ui.common.BasePresenter
import com.mellatro.academia.ui.common.Progressable
import org.kodein.di.KodeinAware

interface SocialAccountSettingContract {

    interface Presenter : BasePresenter {

        /**
         * 本人確認状況(sns接続状況)  を取得
         */
        fun getSocialAccountStatus()

        /**
         * facebookログインの連携
         */
        fun toggleFacebookConnection(connected: Boolean)

        /**
         * twitterログインの連携
         */
        fun toggleTwitterConnection(connected: Boolean)

        /**
         * facebookログインの解除
         */
        fun disConnectFacebook()

        /**
         * twitterログインの解除
         */
        fun disConnectTwitter()

    }

    interface View : KodeinAware, Progressable {

        /**
         * Takes a LifecycleObserver for the view to attach to its own lifecycle.
         */
        fun bindLifecycle(observer: LifecycleObserver)

        fun showDisConnectConfirm(socialAccountType: SocialAccountType)

        fun updateSocialStatus(socialAccountType: SocialAccountType, connected: Boolean)

        fun onFailed(error: HttpErrorResponse)

        fun showRealNameRegisterdConfirm()

        fun connectFacebook()

        fun connectTwitter()

        fun onGetSocialAccountStatus(status: NPSocialConnectionStatus)
    }
}
