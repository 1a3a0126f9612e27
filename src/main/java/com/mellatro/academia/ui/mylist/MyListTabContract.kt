/*
 * Declares the my-list tab's view and presenter pair. The presenter fetches favorite pages,
 * deletes a favorite, refreshes user info and loads a series; the view gets results through
 * onUpdateMyList, onDeletedMyList, onUpdateSelf and myListTransition, and failures through
 * onFailed.
 */
package com.mellatro.academia.ui.mylist

import androidx.lifecycle.LifecycleObserver

import com.mellatro.academia.model.Favorite
import com.mellatro.academia.model.HttpErrorResponse
import com.mellatro.academia.model.User
import com.mellatro.academia.model.VideoSeries
import com.mellatro.academia.params.PageRequestParam
import com.mellatro.academia.params.Paginatable
import com.mellatro.academia.ui.common.BasePresenter
import com.mellatro.academia.ui.common.Progressable

import org.kodein.di.KodeinAware

interface MyListTabContract {
    interface View : KodeinAware, Progressable {
        fun bindLifecycle(observer: LifecycleObserver)
        fun myListTransition(series: VideoSeries)
        fun onUpdateSelf()
        fun onUpdateMyList(list: Paginatable<Favorite>)
        fun onDeletedMyList()
        fun onFailed(error: HttpErrorResponse)
    }

    interface Presenter : BasePresenter {
        fun updateSelfInfo()
        /**
         * Callers that omit param get a newly constructed PageRequestParam.
         */
        fun fetchMyList(user: User, param: PageRequestParam = PageRequestParam())
        fun deleteMyList(user: User, favorite: Favorite)
        fun fetchMovieSeries(id: Long)
    }
}
