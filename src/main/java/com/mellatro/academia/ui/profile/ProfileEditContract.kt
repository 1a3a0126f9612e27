/*
 * Contract between the profile editing screen and its presenter: the presenter loads, saves and
 * uploads profile images, then reports each outcome through the view's callbacks.
 */
package com.mellatro.academia.ui.profile

import android.net.Uri
import androidx.lifecycle.LifecycleObserver
import com.mellatro.academia.model.HttpErrorResponse
import com.mellatro.academia.model.NPProfile
import com.mellatro.academia.ui.common.BasePresenter
import com.mellatro.academia.ui.common.Progressable
import org.kodein.di.KodeinAware

interface ProfileEditContract {

    interface View : KodeinAware, Progressable {
        fun bindLifecycle(observer: LifecycleObserver)
        fun onGetProfile(profile: NPProfile)
        fun onFailed(error: HttpErrorResponse)
        fun onComplete()
        /**
         * Takes a string resource id; the presenter sends one after an icon or cover upload
         * completes.
         */
        fun showSuccess(resId: Int)
    }

    interface Presenter : BasePresenter {
        fun getProfile()
        fun updateProfile(profile: NPProfile)
        fun updateProfileIcon(uri: Uri)
        fun updateProfileCover(uri: Uri)
    }
}
