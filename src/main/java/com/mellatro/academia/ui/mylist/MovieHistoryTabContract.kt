/*
 * Declares the presenter and view pair for the history tab. The presenter fetches paged lists and
 * adds or removes favourites. The view receives a page of series, a favourite result or an HTTP
 * error, and also reports progress.
 */
package com.mellatro.academia.ui.mylist

import androidx.lifecycle.LifecycleObserver

import com.mellatro.academia.model.HttpErrorResponse
import com.mellatro.academia.model.VideoSeries
import com.mellatro.academia.params.PageRequestParam
import com.mellatro.academia.params.Paginatable
import com.mellatro.academia.ui.common.BasePresenter
import com.mellatro.academia.ui.common.Progressable

import org.kodein.di.KodeinAware

interface MovieHistoryTabContract {
    interface Presenter : BasePresenter {

        /**
         * 視聴履歴一覧を取得する
         */
        fun fetchViewing(param: PageRequestParam = PageRequestParam())

        /**
         * 履歴一覧を取得する
         */
        fun fetchHistories(param: PageRequestParam = PageRequestParam())

        /**
         * Both favourite calls take the whole series rather than an id.
         */
        fun addFavorite(series: VideoSeries)

        fun deleteFavorite(series: VideoSeries)
    }

    interface View : KodeinAware, Progressable {

        /**
         * 視聴履歴一覧を更新する
         *
         * @param list  一覧
         */
        fun onUpdateViewing(list: Paginatable<VideoSeries>)

        /**
         * お気に入り登録完了を更新する
         *
         * @param isFavorite  お気に入りかどうか
         */
        fun onCompleteFavorite(isFavorite: Boolean)

        /**
         * Receives the HTTP error response when a request fails.
         */
        fun onFailed(error: HttpErrorResponse)

        /**
         * Takes a LifecycleObserver from the caller to bind to the view's lifecycle.
         */
        fun bindLifecycle(observer: LifecycleObserver)
    }
}
