/*
 * Declares the view and presenter roles for picking: the presenter takes a URL and comment, and
 * the view exposes success, HTTP-failure and lifecycle-binding callbacks.
 */
package com.mellatro.academia.ui.pick

import androidx.lifecycle.LifecycleObserver
import com.mellatro.academia.model.HttpErrorResponse
import com.mellatro.academia.model.PickResult
import com.mellatro.academia.ui.common.Progressable
import org.kodein.di.KodeinAware

interface PickContract {
    interface View : KodeinAware, Progressable {
        fun bindLifecycle(observer: LifecycleObserver)
        fun onComplete(result: PickResult)
        fun onFailed(error: HttpErrorResponse)
    }

    interface Presenter : KodeinAware {
        fun pick(url: String, comment: String)
    }
}
