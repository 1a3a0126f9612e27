/*
 * Declares the contract between the video series detail view and its presenter; the view accepts
 * lifecycle observers.
 */
package com.mellatro.academia.ui.videoseries

import androidx.lifecycle.LifecycleObserver
import com.mellatro.academia.ui.common.BasePresenter
import org.kodein.di.KodeinAware

interface VideoSeriesDetailContract {

    interface View : KodeinAware {
        fun bindLifecycle(observer: LifecycleObserver)
    }

    interface Presenter : BasePresenter
}
