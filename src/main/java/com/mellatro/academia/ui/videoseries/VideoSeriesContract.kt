/*
 * Defines the two sides of the video series screen. The Presenter takes requests for fetching and
 * updating a series, favorites, picks and downloaded series. The View gets results back through
 * callbacks such as refreshSeries, updateSeries, updatePick, onGetDownloadedMovieSeries and
 * onFailed. The View is also KodeinAware and Progressable, and bindLifecycle lets it register a
 * lifecycle observer.
 */
package com.mellatro.academia.ui.videoseries

import androidx.lifecycle.LifecycleObserver

import com.mellatro.academia.model.DownloadVideoSeries
import com.mellatro.academia.model.HttpErrorResponse
import com.mellatro.academia.model.MyPick
import com.mellatro.academia.model.VideoSeries
import com.mellatro.academia.model.VideoSeriesSetting
import com.mellatro.academia.ui.common.BasePresenter
import com.mellatro.academia.ui.common.Progressable

import org.kodein.di.KodeinAware

interface VideoSeriesContract {

    interface Presenter : BasePresenter {

        fun fetchVideoSeries(id: Long)

        fun updateVideoSeries(id: Long)

        fun addFavorite(series: VideoSeries)

        fun deleteFavorite(series: VideoSeries)

        fun fetchMyPick(id: Long)

        fun updateVideoSeriesByFavorite(id: Long)

        fun getDownloadedSeries(videoSeriesId: Long)

    }

    interface View : KodeinAware, Progressable {

        fun bindLifecycle(observer: LifecycleObserver)

        fun onFailed(error: HttpErrorResponse)

        fun refreshSeries(model: VideoSeries, settings: VideoSeriesSetting)

        fun updateSeries(model: VideoSeries)

        fun updateSeriesByFavorite(model: VideoSeries)

        fun updatePick(pick: MyPick)

        /**
         * animation defaults to true when a caller leaves it out.
         */
        fun updateFavorite(registered: Boolean, animation: Boolean = true)

        fun gotoFacebookShare()

        fun gotoTwitterShare()

        fun gotoPick()

        fun onGetDownloadedMovieSeries(model: DownloadVideoSeries)
    }

}
