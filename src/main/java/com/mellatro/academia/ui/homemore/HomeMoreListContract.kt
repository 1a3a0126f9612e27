/*
 * Pairs the home "more" list screen's view with its presenter. The view exposes its Kodein
 * container, progress control, lifecycle binding and an HTTP-error callback, and the presenter is
 * a BasePresenter.
 */
package com.mellatro.academia.ui.homemore

import androidx.lifecycle.LifecycleObserver
import com.mellatro.academia.model.HttpErrorResponse
import com.mellatro.academia.ui.common.BasePresenter
import com.mellatro.academia.ui.common.Progressable
import org.kodein.di.KodeinAware

interface HomeMoreListContract {
    interface View : KodeinAware, Progressable {
        fun bindLifecycle(observer: LifecycleObserver)
        fun onFailed(error: HttpErrorResponse)
    }

    interface Presenter : BasePresenter
}
