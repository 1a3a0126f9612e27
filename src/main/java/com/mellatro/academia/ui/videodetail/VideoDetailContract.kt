/*
 * Declares the video detail screen's presenter–view contract: Presenter methods take the screen's
 * actions, from initial loading and comment paging to tracking and progress, and View methods
 * receive results and errors. The View also supplies the Kodein container and lifecycle binding,
 * so a presenter can resolve dependencies and observe the screen's lifecycle.
 */
package com.mellatro.academia.ui.videodetail

import androidx.lifecycle.LifecycleObserver

import com.mellatro.academia.model.Comment
import com.mellatro.academia.model.DownloadVideo
import com.mellatro.academia.model.HttpErrorResponse
import com.mellatro.academia.model.Reaction
import com.mellatro.academia.model.VideoSeries
import com.mellatro.academia.model.VideoSeriesSetting
import com.mellatro.academia.params.CommentSortType
import com.mellatro.academia.params.PageRequestParam
import com.mellatro.academia.params.Paginatable
import com.mellatro.academia.ui.common.BasePresenter
import com.mellatro.academia.ui.common.Progressable

import org.kodein.di.KodeinAware

interface VideoDetailContract {
    interface View : Progressable, KodeinAware {
        fun bindLifecycle(observer: LifecycleObserver)
        fun onFailed(error: HttpErrorResponse)
        fun onGetDownloadMovie(video: DownloadVideo)
        fun onGetDownloadMovies(currentAndAdjacentVideos: List<DownloadVideo>)
        fun onGetAutoPlaySetting(setting: VideoSeriesSetting)
        /**
         * Receives a series page and a comment page as one Pair, so both lists are set up from one
         * result.
         */
        fun initList(page: Pair<Paginatable<VideoSeries>, Paginatable<Comment>>)
        /**
         * Takes a single further Paginatable page of comments, apart from the Pair that initList
         * receives.
         */
        fun addComment(paging: Paginatable<Comment>)
        fun updateSeek()
        fun updateFavorite(isFavorite: Boolean)
        /**
         * isAdd picks whether symbol is added to or removed from the comment with commentId.
         */
        fun setCommentReaction(commentId: Long, symbol: String, isAdd: Boolean)
        fun doRefresh()
    }

    interface Presenter : BasePresenter {
        @Suppress("unused")
        fun startSeekTimer()
        @Suppress("unused")
        fun stopSeekTimer()
        fun getInitialData(seriesId: Long, videoId: Long, sort: CommentSortType)
        fun loadComment(seriesId: Long, videoId: Long, params: PageRequestParam, sort: CommentSortType)
        fun addFavorite(series: VideoSeries)
        fun deleteFavorite(series: VideoSeries)
        @Suppress("unused")
        fun getDownloadMovie(videoId: Long)
        /**
         * emotion may be null here, whereas deleteCommentReaction needs a whole Reaction rather
         * than a symbol string.
         */
        fun postCommentReaction(seriesId: Long, videoId: Long, commentId: Long, emotion: String?)
        fun deleteCommentReaction(
            seriesId: Long,
            videoId: Long,
            commentId: Long,
            reaction: Reaction
        )

        fun processingPostButtonTouch(seriesId: Long, videoId: Long, commentId: Long, comment: String)
        fun updateComment(seriesId: Long, videoId: Long, commentId: Long, comment: String)
        fun deleteComment(seriesId: Long, videoId: Long, commentId: Long)
        fun mute(id: Long)
        fun share()
        fun sendTrackingBrowse(videoId: Long)
        /**
         * This and the next four tracking calls share one shape: video id, duration and current
         * playback position.
         */
        fun sendTrackingPlay(videoId: Long, duration: Long, currentPosition: Long)
        fun sendTrackingStop(videoId: Long, duration: Long, currentPosition: Long)
        fun sendTrackingPause(videoId: Long, duration: Long, currentPosition: Long)
        fun sendTrackingClose(videoId: Long, duration: Long, currentPosition: Long)
        fun sendTrackingSeek(videoId: Long, duration: Long, currentPosition: Long)
        fun sendTrackingFullScreen(videoId: Long)
        fun sendTrackingWindowed(videoId: Long)
        fun sendTrackingPlaybackRate(videoId: Long, currentPlaybackRate: Float)
        /**
         * The two flags and the position and length pair let an implementation decide whether
         * progress is sent at all.
         */
        fun sendProgressIfNeeded(seriesId: Long, videoId: Long, position: Long, length: Long, isOnline: Boolean, isISRMedia: Boolean)
        fun getSettings()
        fun getDownloadMovies(videoSeriesId: Long)
    }
}
