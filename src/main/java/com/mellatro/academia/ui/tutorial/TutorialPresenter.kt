/*
 * Shares the view's Kodein container and registers itself with the view's lifecycle at
 * construction.
 */
package com.mellatro.academia.ui.tutorial

import com.mellatro.academia.util.observer.RxLifecycleObserver

class TutorialPresenter(view: TutorialContract.View) : RxLifecycleObserver(), TutorialContract.Presenter {

    override val kodein = view.kodein

    init {
        view.bindLifecycle(this@TutorialPresenter)
    }

}
