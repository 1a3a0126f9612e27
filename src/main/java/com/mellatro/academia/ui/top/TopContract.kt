/*
 * Pairs a view and presenter for the top screen: the presenter requests the user, notification
 * status and own profile and answers through View callbacks, whose Kodein container it reuses.
 */
package com.mellatro.academia.ui.top

import android.graphics.drawable.Drawable

import androidx.lifecycle.LifecycleObserver

import com.mellatro.academia.model.HttpErrorResponse
import com.mellatro.academia.model.NotificationStatus
import com.mellatro.academia.ui.common.BasePresenter

import org.kodein.di.KodeinAware

interface TopContract {

    interface View : KodeinAware {
        fun onUpdateSelf()

        fun isToolbarTransparent(): Boolean

        fun onFailed(error: HttpErrorResponse)

        fun updateNotification(status: NotificationStatus)

        fun bindLifecycle(observer: LifecycleObserver)

        /**
         * drawable defaults to null, so callers can switch transparency alone.
         */
        fun updateToolbarColor(isTransparent: Boolean, drawable: Drawable? = null)
    }

    interface Presenter: BasePresenter {

        fun updateAuthUser()

        fun updateNotificationStatus()

        fun updateSelfInfo()
    }
}
