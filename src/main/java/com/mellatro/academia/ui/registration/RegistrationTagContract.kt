/*
 * Defines the contract between the tag registration screen and its presenter: the presenter loads
 * tags and submits a registration, then reports back through refreshTags, onComplete or onFailed.
 */
package com.mellatro.academia.ui.registration

import androidx.lifecycle.LifecycleObserver
import com.mellatro.academia.model.HttpErrorResponse
import com.mellatro.academia.model.Tag
import com.mellatro.academia.ui.common.BasePresenter
import com.mellatro.academia.ui.common.Progressable
import org.kodein.di.KodeinAware

interface RegistrationTagContract {

    interface View : KodeinAware, Progressable {
        fun refreshTags(tags: List<Tag>)
        fun onComplete()
        fun onFailed(error: HttpErrorResponse)
        fun bindLifecycle(observer: LifecycleObserver)
    }

    interface Presenter : BasePresenter {
        fun getTags()
        /**
         * Sends the given id together with the chosen tags.
         */
        fun doRegistration(id: Long, tags: List<Tag>)
    }
}
