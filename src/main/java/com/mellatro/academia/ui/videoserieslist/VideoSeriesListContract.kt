/*
 * Defines how the video-series list screen and its presenter talk to each other. The presenter
 * starts paged loads for archive events, MOOCs, personalized, trending and featured series. The
 * view gets each result through a matching callback, or an HttpErrorResponse through onFailed.
 */
package com.mellatro.academia.ui.videoserieslist

import androidx.lifecycle.LifecycleObserver
import com.mellatro.academia.model.HttpErrorResponse
import com.mellatro.academia.model.VideoSeries
import com.mellatro.academia.model.VideoSeriesFeaturedCategory
import com.mellatro.academia.params.PageRequestParam
import com.mellatro.academia.params.Paginatable
import com.mellatro.academia.ui.common.BasePresenter
import com.mellatro.academia.ui.common.Progressable
import org.kodein.di.KodeinAware

interface VideoSeriesListContract {

    interface Presenter : BasePresenter {
        /**
         * The default is a new PageRequestParam, so callers may leave the argument out.
         */
        fun fetchArchiveEventMovies(param: PageRequestParam = PageRequestParam())
        /**
         * Takes no page param, and its result goes to refreshEventMovies instead of
         * addEventMovies.
         */
        fun refreshArchiveEventMovies()

        fun fetchMoocs(param: PageRequestParam = PageRequestParam())
        fun fetchPersonalized(param: PageRequestParam = PageRequestParam())
        fun fetchTrending(param: PageRequestParam = PageRequestParam())

        fun fetchFeatured(featuredCategoryId: Long)
    }

    interface View : KodeinAware, Progressable {
        /**
         * The presenter passes itself here while it is being constructed.
         */
        fun bindLifecycle(observer: LifecycleObserver)

        fun onFailed(error: HttpErrorResponse)

        fun refreshEventMovies(pagingData: Paginatable<VideoSeries>)
        fun addEventMovies(pagingData: Paginatable<VideoSeries>)

        fun addVideoSeries(pagingData: Paginatable<VideoSeries>)

        fun addFeaturedSeries(featuredCategory: VideoSeriesFeaturedCategory)
    }
}
