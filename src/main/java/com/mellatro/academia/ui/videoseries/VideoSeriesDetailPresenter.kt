/*
 * Takes the DI container from its view and registers itself as a lifecycle observer of that view
 * when constructed.
 */
package com.mellatro.academia.ui.videoseries

import com.mellatro.academia.util.observer.RxLifecycleObserver

class VideoSeriesDetailPresenter(view: VideoSeriesDetailContract.View) : RxLifecycleObserver(),
    VideoSeriesDetailContract.Presenter {

    override val kodein = view.kodein

    init {
        view.bindLifecycle(this)
    }

}
