/*
 * Declares the screen's contract: the view provides Kodein and accepts lifecycle observers from
 * its presenter.
 */
package com.mellatro.academia.ui.mylist

import androidx.lifecycle.LifecycleObserver
import com.mellatro.academia.ui.common.BasePresenter
import org.kodein.di.KodeinAware

interface MyLibraryContract {

    interface Presenter : BasePresenter

    interface View : KodeinAware {
        fun bindLifecycle(observer: LifecycleObserver)
    }
}
