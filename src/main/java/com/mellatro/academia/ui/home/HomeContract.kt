/*
 * Declares the view–presenter contract for the home screen. The Presenter takes requests, mostly
 * keyed by user id, to fetch series and the user's own lists and to manage downloads and the
 * device token. The View receives results through its refresh methods and failures through
 * onFailed, and it shows progress through Progressable.
 */
package com.mellatro.academia.ui.home

import androidx.lifecycle.LifecycleObserver
import com.mellatro.academia.model.DownloadVideoSeries
import com.mellatro.academia.model.Favorite
import com.mellatro.academia.model.HttpErrorResponse
import com.mellatro.academia.model.Summary
import com.mellatro.academia.model.VideoSeries
import com.mellatro.academia.model.VideoSeriesStatus
import com.mellatro.academia.ui.common.BasePresenter
import com.mellatro.academia.ui.common.Progressable
import org.kodein.di.KodeinAware

interface HomeContract {
    interface View: KodeinAware, Progressable {

        fun onFailed(error: HttpErrorResponse)

        /**
         * All four lists arrive in one call, so the view can redraw that section from a single
         * consistent set of data.
         */
        fun refreshOwnList(favorites: List<Favorite>, viewings: List<VideoSeries>, downloadSeries: List<DownloadVideoSeries>, statuses: List<VideoSeriesStatus>)
        fun refreshSummary(summary: Summary, viewings: List<VideoSeries>)
        fun refreshDownloads(seriesId: Long)
        fun bindLifecycle(observer: LifecycleObserver)
        fun myListTransition(series: VideoSeries)
    }

    interface Presenter: BasePresenter {
        fun fetchAll(uid: Long)
        fun fetchMovieSeries(uid: Long)
        fun fetchOwnList(uid: Long)
        fun sendDeviceTokenIfNeeded()
        fun hideSummaryNotificationIfNeeded()
        fun getDownloadedSeries()
        fun deleteDownloadMovieSeries(id: Long)
    }
}
