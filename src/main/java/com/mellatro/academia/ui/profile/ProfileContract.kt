/*
 * Pairs a profile view with its presenter: the presenter loads a profile by user id through
 * getSelfProfile or getUserProfile, and the view gets either the profile with its user and cover
 * path or an HttpErrorResponse.
 */
package com.mellatro.academia.ui.profile

import androidx.lifecycle.LifecycleObserver
import com.mellatro.academia.model.HttpErrorResponse
import com.mellatro.academia.model.User
import com.mellatro.academia.model.UserProfile
import com.mellatro.academia.ui.common.BasePresenter
import com.mellatro.academia.ui.common.Progressable
import org.kodein.di.KodeinAware

interface ProfileContract {
    interface View : KodeinAware, Progressable {
        fun bindLifecycle(lifecycleObserver: LifecycleObserver)
        fun onFailed(error: HttpErrorResponse)
        fun onGetUserProfile(userProfile: UserProfile, user: User, coverPath: String)
    }

    interface Presenter : BasePresenter {
        fun getSelfProfile(userId: Long)
        fun getUserProfile(userId: Long)
    }
}
