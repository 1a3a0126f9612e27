/*
 * Handles the audio player's data work: progress goes to the server through VideosFacade and,
 * while a downloaded file plays, into the stored DownloadVideo row through DownloadMovieFacade,
 * while downloaded-video lookups are handed back to the view. Dependencies resolve from the view's
 * Kodein container. UpdateViewingMovieEvent is posted on the bus once progress is saved: after the
 * server call when online, after the local write when offline.
 */
package com.mellatro.academia.ui.audio

import androidx.room.EmptyResultSetException
import com.mellatro.academia.extension.getMovieProgress
import com.mellatro.academia.model.DownloadVideo
import com.mellatro.academia.usecase.DownloadMovieFacade
import com.mellatro.academia.usecase.VideosFacade
import com.mellatro.academia.util.observer.bus.RxBus
import com.mellatro.academia.util.observer.event.UpdateViewingMovieEvent
import io.reactivex.rxkotlin.subscribeBy
import org.kodein.di.Kodein
import org.kodein.di.generic.instance

class AudioPlayerPresenter(private val view: AudioPlayerContract.View) : AudioPlayerContract.Presenter {

    /**
     * The delegates below resolve from the view's container on first access.
     */
    override val kodein: Kodein = view.kodein

    private val bus: RxBus by instance()

    private val videosFacade: VideosFacade by instance()
    private val downloadMovieFacade: DownloadMovieFacade by instance()

    override fun onResume() {
    }

    override fun onPause() {
    }

    override fun onDestroy() {
    }

    override fun sendProgressIfNeeded(
        seriesId: Long,
        videoId: Long,
        current: Long,
        total: Long,
        isOnline: Boolean,
        isUsingLocalResource: Boolean
    ) {
        // A zero or negative position or length saves nothing, online or offline.
        if (current <= 0 || total <= 0) return
        if (isOnline) {
            // The local write waits for the server call to complete; if that call fails, neither
            // local progress nor the event is produced.
            videosFacade.progress(seriesId, videoId, current, total).subscribeBy(
                onError = {

                },
                onComplete = {
                    // ローカルの動画を再生している場合はローカルにも再生位置を保存する
                    if (isUsingLocalResource) {
                        // isOnline is true here, so saveProgressLocal posts no event and only the
                        // send below notifies.
                        saveProgressLocal(isOnline, videoId, current, total)
                    }
                    bus.send(UpdateViewingMovieEvent(videoId))
                }
            )
        } else {
            // ローカルの動画を再生している場合はローカルに再生位置を保存する
            if (isUsingLocalResource) {
                // If no downloaded file is playing offline, nothing is saved and no event is
                // posted.
                saveProgressLocal(isOnline, videoId, current, total)
            }
        }
    }

    private fun saveProgressLocal(isOnline: Boolean, id: Long, current:Long, total:Long) {
        // Loads the stored row, writes a copy with only progress replaced, then re-emits the
        // loaded row so the chain ends as a Single; a missing row fails with
        // EmptyResultSetException and is ignored.
        downloadMovieFacade.findByMovieId(id).flatMap {
            downloadMovieFacade.update(
                DownloadVideo(
                    id = it.id,
                    seriesId = it.seriesId,
                    movieId = it.movieId,
                    uniqueId = it.uniqueId,
                    episodeNumber = it.episodeNumber,
                    movieQuality = it.movieQuality,
                    progress = getMovieProgress(current, total),
                    duration = it.duration,
                    movieUrl = it.movieUrl,
                    movieSize = it.movieSize,
                    thumbnail = it.thumbnail,
                    title = it.title,
                    subTitle = it.subTitle,
                    professors = it.professors,
                    description = it.description,
                    state = it.state,
                    scope = it.scope,
                    ttl = it.ttl,
                    updatedAt = it.updatedAt,
                    createdAt = it.createdAt
                )
            )
                .toSingleDefault(it)
        }.subscribeBy(
            onError = {
                if (it is EmptyResultSetException) {
                    // ローカルに該当する動画がない場合は何もしない
                }
            },
            onSuccess = {
                // オフライン時はローカルに保存した時点で視聴進捗の更新を通知する
                if (!isOnline) {
                    bus.send(UpdateViewingMovieEvent(id))
                }
            }
        )
    }

    override fun getDownloadMovie(videoId: Long) {
        // Errors, including a missing row, are swallowed, so the view gets no callback.
        downloadMovieFacade.findByMovieId(videoId).subscribeBy(
            onError = { error ->
            },
            onSuccess = {
                view.onGetDownloadMovie(it)
            }
        )
    }

    override fun getDownloadMovies(videoSeriesId: Long) {
        // As above, a failed lookup leaves the view without a callback.
        downloadMovieFacade.findByMovieSeriesId(videoSeriesId).subscribeBy(
            onError = { error ->
            },
            onSuccess = {
                view.onGetDownloadMovies(it)
            }
        )
    }
}
