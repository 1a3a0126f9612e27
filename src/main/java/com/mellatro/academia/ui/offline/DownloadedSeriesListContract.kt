/*
 * Declares both sides of the downloaded-series screen. The presenter loads downloaded series and
 * deletes one by id. The view receives the list or an HTTP error, is told which series to refresh,
 * and binds lifecycle observers.
 */
package com.mellatro.academia.ui.offline

import androidx.lifecycle.LifecycleObserver
import com.mellatro.academia.model.DownloadVideoSeries
import com.mellatro.academia.model.HttpErrorResponse
import com.mellatro.academia.ui.common.BasePresenter
import com.mellatro.academia.ui.common.Progressable
import org.kodein.di.KodeinAware

interface DownloadedSeriesListContract {
    interface View: KodeinAware, Progressable
    {
        fun bindLifecycle(observer: LifecycleObserver)
        fun onGetDownloadedSeries(list: List<DownloadVideoSeries>)
        fun onFailed(error: HttpErrorResponse)
        fun refreshDownloads(seriesId: Long)
    }

    interface Presenter: BasePresenter {
        fun getDownloadedSeries()
        fun deleteDownloadMovieSeries(seriesId: Long)
    }
}
