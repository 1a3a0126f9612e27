/*
 * Declares the tutorial's view and presenter contracts; the view provides Kodein injection and
 * accepts lifecycle observers.
 */
package com.mellatro.academia.ui.tutorial

import androidx.lifecycle.LifecycleObserver
import com.mellatro.academia.ui.common.BasePresenter
import org.kodein.di.KodeinAware

interface TutorialContract {
    interface View: KodeinAware {
        fun bindLifecycle(observer: LifecycleObserver)
    }

    interface Presenter: BasePresenter
}
