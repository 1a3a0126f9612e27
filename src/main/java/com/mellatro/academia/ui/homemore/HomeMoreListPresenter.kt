/*
 * Presenter that reuses the view's Kodein container and, while it is being constructed, registers
 * itself as an observer of the view's lifecycle.
 */
package com.mellatro.academia.ui.homemore

import com.mellatro.academia.util.observer.RxLifecycleObserver
import org.kodein.di.Kodein

class HomeMoreListPresenter
    (view: HomeMoreListContract.View) : HomeMoreListContract.Presenter,
    RxLifecycleObserver() {

    override val kodein: Kodein = view.kodein

    init {
        view.bindLifecycle(this)
    }

}
