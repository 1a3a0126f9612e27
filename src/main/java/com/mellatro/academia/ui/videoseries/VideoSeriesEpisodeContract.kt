/*
 * Defines the contract for a video series episode screen. The presenter loads downloadable videos
 * for a series, starts and stops progress monitoring for each video, and sets autoplay. The view
 * receives the video list, download percentages and HTTP failures.
 */
package com.mellatro.academia.ui.videoseries

import androidx.lifecycle.LifecycleObserver
import com.mellatro.academia.model.DownloadVideo
import com.mellatro.academia.model.HttpErrorResponse
import com.mellatro.academia.ui.common.BasePresenter
import org.kodein.di.KodeinAware

interface VideoSeriesEpisodeContract {

    interface Presenter : BasePresenter {
        fun getDownloadMovies(videoSeriesId: Long)

        fun startProgressMonitor(downloadVideo: DownloadVideo)
        fun stopProgressMonitor (videoId : Long)
        fun updateAutoPlay(autoPlay : Boolean)
    }

    interface View : KodeinAware {

        fun onFailed(error: HttpErrorResponse)
        fun onGetDownloadMovies (videos : List<DownloadVideo>)
        fun updateDownloadProgress(videoId: Long, downloadPercentage: Float)
        /**
         * Lets the presenter attach itself as an observer of the view's lifecycle.
         */
        fun bindLifecycle(observer: LifecycleObserver)

    }

}
