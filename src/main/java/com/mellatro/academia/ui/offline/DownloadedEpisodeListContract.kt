/*
 * Defines the view–presenter contract for the downloaded-episode screen. The presenter loads a
 * series and its downloaded videos from a series id and an online flag, and answers through
 * onGetDownloadedInformation or onFailed. The view also takes per-video download percentages,
 * while the presenter starts monitors per downloading video and stops them by video id.
 */
package com.mellatro.academia.ui.offline

import androidx.lifecycle.LifecycleObserver
import com.mellatro.academia.model.DownloadVideo
import com.mellatro.academia.model.HttpErrorResponse
import com.mellatro.academia.model.VideoSeries
import com.mellatro.academia.ui.common.BasePresenter
import com.mellatro.academia.ui.common.Progressable
import org.kodein.di.KodeinAware

interface DownloadedEpisodeListContract {

    interface View : KodeinAware, Progressable {
        /**
         * The series may be null while the downloaded list is still supplied.
         */
        fun onGetDownloadedInformation(series: VideoSeries?, downloadedVideos: List<DownloadVideo>)

        fun onFailed(error: HttpErrorResponse)

        // メモ: progressBar progress の更新
        fun updateDownloadProgress(videoId: Long, downloadPercentage: Float)

        // メモ: Lifecycle Aware Components の登録
        fun bindLifecycle(observer: LifecycleObserver)
    }

    interface Presenter : BasePresenter {
        fun getDownloadedInformation(videoSeriesId: Long, isOnline: Boolean)

        // ダウンロード進捗の監視
        fun startProgressMonitor(downloadingVideo: DownloadVideo)

        // ダウンロード進捗の監視 停止
        fun stopProgressMonitor(videoId: Long)
    }
}
