/*
 * Defines the view and presenter halves of the audio player screen: the presenter reports playback
 * progress and looks up downloaded videos, answering lookups through the view's onGetDownloadMovie
 * or onGetDownloadMovies callback.
 */
package com.mellatro.academia.ui.audio

import com.mellatro.academia.model.DownloadVideo
import com.mellatro.academia.ui.common.BasePresenter
import org.kodein.di.KodeinAware

/**
 * This specifies the contract between the view and the presenter.
 */
interface AudioPlayerContract {

    interface View: KodeinAware {
        fun onGetDownloadMovie(video: DownloadVideo)
        fun onGetDownloadMovies(videos: List<DownloadVideo>)
    }

    interface Presenter: BasePresenter {
        /**
         * The shown presenter ignores non-positive positions and writes progress locally only
         * while a downloaded file is playing.
         */
        fun sendProgressIfNeeded(
            seriesId: Long,
            videoId: Long,
            current: Long,
            total: Long,
            isOnline: Boolean,
            isUsingLocalResource: Boolean
        )

        fun getDownloadMovie(videoId: Long)
        fun getDownloadMovies(videoSeriesId: Long)
    }
}
