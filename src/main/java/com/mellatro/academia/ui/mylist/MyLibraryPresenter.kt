/*
 * Presenter that takes its Kodein container from the view and binds itself to the view's
 * lifecycle.
 */
package com.mellatro.academia.ui.mylist

import com.mellatro.academia.util.observer.RxLifecycleObserver
import org.kodein.di.Kodein

class MyLibraryPresenter(val view: MyLibraryContract.View) :
    RxLifecycleObserver(), MyLibraryContract.Presenter {
    override val kodein: Kodein = view.kodein

    init {
        view.bindLifecycle(this)
    }
}
