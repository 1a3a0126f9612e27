/*
 * Keeps the stored download records in step with download events read from the bus. A pre-start
 * event inserts a movie row and then, if none exists, a series row built from two loaded
 * thumbnails. A started or completed event rewrites the movie row with the new unique id, size and
 * state. A remove event deletes the movie row. After a completion or a removal, the series'
 * downloaded count and total size are recomputed, and the series row is updated or deleted. Each
 * database change is announced back on the bus, and nothing happens until start() subscribes.
 */
package com.mellatro.academia.util.exo.impl

import android.graphics.Bitmap
import androidx.room.EmptyResultSetException
import com.mellatro.academia.extension.observeOnMainThread
import com.mellatro.academia.extension.subscribeOnIo
import com.mellatro.academia.io.persistence.kvs.client.KVSClient
import com.mellatro.academia.model.DownloadVideo
import com.mellatro.academia.model.DownloadVideoSeries
import com.mellatro.academia.params.DownloadState
import com.mellatro.academia.usecase.DownloadMovieFacade
import com.mellatro.academia.usecase.DownloadMovieSeriesFacade
import com.mellatro.academia.usecase.ImageFacade
import com.mellatro.academia.util.exo.AcExoDownloadMonitor
import com.mellatro.academia.util.observer.bus.RxBus
import com.mellatro.academia.util.observer.event.DownloadEventAfterUpdatedDb
import com.mellatro.academia.util.observer.event.DownloadPreStartEvent
import com.mellatro.academia.util.observer.event.DownloadSeriesUpdateEvent
import com.mellatro.academia.util.observer.event.DownloadStateChangeEvent
import com.mellatro.academia.util.observer.event.DownloadedMovieAfterRemoveEvent
import com.mellatro.academia.util.observer.event.DownloadedMovieRemoveEvent
import com.mellatro.academia.util.observer.event.ForceOnRefreshEvent
import io.reactivex.Single
import io.reactivex.functions.BiFunction
import io.reactivex.rxkotlin.subscribeBy

/**
 * kvs supplies the user's download quality for new movie rows. The two download facades hold movie
 * and series rows, and imageFacade loads the series thumbnails as bitmaps.
 */
class AcExoDownloadMonitorImpl(
    private val bus: RxBus,
    private val kvs: KVSClient,
    private val imageFacade: ImageFacade,
    private val downloadMovieFacade: DownloadMovieFacade,
    private val downloadMovieSeriesFacade: DownloadMovieSeriesFacade
) : AcExoDownloadMonitor {

    /**
     * Each of the three subscriptions handles its events on the main thread. The cast in each
     * lambda relies on the filtered stream carrying only the class it was filtered by.
     */
    override fun start() {
        bus.toFilteredObservable(DownloadPreStartEvent::class)
            .observeOnMainThread()
            .subscribeBy(
                onNext = { handlePreStartEvent(it as DownloadPreStartEvent) }
            )
        bus.toFilteredObservable(DownloadStateChangeEvent::class)
            .observeOnMainThread()
            .subscribeBy(
                onNext = { handleStateChangeEvent(it as DownloadStateChangeEvent) }
            )
        bus.toFilteredObservable(DownloadedMovieRemoveEvent::class)
            .observeOnMainThread()
            .subscribeBy(
                onNext = { handleRemoveEvent(it as DownloadedMovieRemoveEvent) },
            )
    }

    /**
     * The series check runs only from onComplete, so a failed movie insert never leads to a series
     * insert.
     */
    private fun handlePreStartEvent(event: DownloadPreStartEvent) {
        downloadMovieFacade.insert(
            DownloadVideo.from(
                event.movie,
                event.series.id,
                event.movieUrl,
                kvs.userDomestic.downloadQuality,
                thumbnail = event.thumbnail
            )
        ).subscribeBy(
            onError = {
            },
            onComplete = {
                insertSeriesIfNeeded(
                    event
                )
            }
        )
    }

    private fun handleStateChangeEvent(event: DownloadStateChangeEvent) {
        // Only the started and completed states touch the database, so other states produce no
        // DownloadEventAfterUpdatedDb.
        when (event.taskState) {
            DownloadState.STATE_STARTED,
            DownloadState.STATE_COMPLETED -> {
                updateMovie(event)
            }
            else -> {}
        }
    }

    private fun handleRemoveEvent(event: DownloadedMovieRemoveEvent) {
        removeMovie(event)
    }

    private fun removeMovie(event: DownloadedMovieRemoveEvent) {
        val uriString = event.uri.toString()
        // The row is found by the event URI's string form. toSingleDefault passes the deleted
        // record on, so onSuccess still has its seriesId and movieId after the row is gone.
        downloadMovieFacade.findByMovieUrl(uriString)
            .flatMap { downloadedVideo ->
                downloadMovieFacade.delete(downloadedVideo).toSingleDefault(downloadedVideo)
            }
            .subscribeBy(
                onError = {
                },
                onSuccess = { downloadVideo ->
                    bus.send(DownloadedMovieAfterRemoveEvent(downloadVideo.seriesId, downloadVideo.movieId))
                    removeSeriesIfNeeded(downloadVideo)
                }
            )
    }

    /**
     * The series row is deleted only when the count and size queries fail with
     * EmptyResultSetException; otherwise its totals are updated.
     */
    private fun removeSeriesIfNeeded(downloadedVideo: DownloadVideo) {
        updateOrRemoveSeries(downloadedVideo)
    }

    private fun updateMovie(event: DownloadStateChangeEvent) {
        val uriString = event.uri.toString()
        // The copy keeps every stored field except the unique id, the size and the state, which
        // come from the event; the state is stored as its ordinal.
        downloadMovieFacade.findByMovieUrl(uriString)
            .flatMap { downloadedVideo ->
                val downloadVideo = DownloadVideo(
                    downloadedVideo.id,
                    downloadedVideo.seriesId,
                    downloadedVideo.movieId,
                    event.uniqueId,
                    downloadedVideo.episodeNumber,
                    downloadedVideo.movieQuality,
                    downloadedVideo.progress,
                    downloadedVideo.duration,
                    downloadedVideo.movieUrl,
                    event.size,
                    downloadedVideo.thumbnail,
                    downloadedVideo.title,
                    downloadedVideo.subTitle,
                    downloadedVideo.professors,
                    downloadedVideo.description,
                    event.taskState.ordinal,
                    downloadedVideo.scope,
                    updatedAt = downloadedVideo.updatedAt,
                    createdAt = downloadedVideo.createdAt
                )
                // toSingleDefault passes on the record as it was before the update, which is why
                // onSuccess builds the same updated copy again before using it.
                downloadMovieFacade
                    .update(downloadVideo)
                    .toSingleDefault(downloadedVideo)
            }
            .subscribeBy(
                onError = {},
                onSuccess = { downloadedVideo ->
                    val downloadVideo = DownloadVideo(
                        downloadedVideo.id,
                        downloadedVideo.seriesId,
                        downloadedVideo.movieId,
                        event.uniqueId,
                        downloadedVideo.episodeNumber,
                        downloadedVideo.movieQuality,
                        downloadedVideo.progress,
                        downloadedVideo.duration,
                        downloadedVideo.movieUrl,
                        event.size,
                        downloadedVideo.thumbnail,
                        downloadedVideo.title,
                        downloadedVideo.subTitle,
                        downloadedVideo.professors,
                        downloadedVideo.description,
                        event.taskState.ordinal,
                        downloadedVideo.scope,
                        updatedAt = downloadedVideo.updatedAt,
                        createdAt = downloadedVideo.createdAt
                    )
                    if (event.taskState == DownloadState.STATE_COMPLETED) {
                        // Series totals are recomputed only on completion, so a started download
                        // leaves the series counts unchanged. The bus event below is sent for both
                        // states.
                        updateOrRemoveSeries(downloadVideo)
                    }
                    bus.send(DownloadEventAfterUpdatedDb(downloadVideo))
                }
            )
    }

    private fun updateOrRemoveSeries(
        downloadedVideo: DownloadVideo
    ) {
        // zip emits only when both queries succeed. For example, a count of 3 and a size of 1200
        // give Triple(3, 1200L, seriesId). A count of 0 updates nothing, while an
        // EmptyResultSetException from either query deletes the series.
        Single.zip(
            downloadMovieFacade.downloadedCountById(downloadedVideo.seriesId),
            downloadMovieFacade.totalSize(downloadedVideo.seriesId),
            BiFunction { downloadedCount: Int, totalSize: Long ->
                Triple(downloadedCount, totalSize, downloadedVideo.seriesId)
            }
        ).subscribeBy(
            onError = {
                if (it is EmptyResultSetException) removeSeries(downloadedVideo.seriesId)
            },
            onSuccess = {
                if (it.first > 0) updateSeries(it)
            },
        )
    }

    /**
     * Both refresh events are sent only after the delete completes; if the series row is not
     * found, nothing is sent.
     */
    private fun removeSeries(seriesId: Long) {
        downloadMovieSeriesFacade.findByMovieSeriesId(seriesId)
            .flatMap { downloadSeries ->
                downloadMovieSeriesFacade.delete(downloadSeries).toSingleDefault(downloadSeries)
            }
            .subscribeBy(
                onError = {
                },
                onSuccess = {
                    bus.send(DownloadSeriesUpdateEvent())
                    bus.send(ForceOnRefreshEvent())
                }
            )
    }

    private fun updateSeries(
        triple: Triple<Int, Long, Long>
    ) {
        // The Triple is ordered as count, size, seriesId, matching how updateOrRemoveSeries builds
        // it.
        val downloadedCount = triple.first
        val totalSize = triple.second
        val seriesId = triple.third

        // The copy keeps the id, metadata, thumbnails and timestamps, and replaces only the
        // downloaded count and total size.
        downloadMovieSeriesFacade.findByMovieSeriesId(seriesId)
            .flatMap { download ->
                val update = DownloadVideoSeries(
                    download.id,
                    download.seriesId,
                    download.title,
                    download.description,
                    download.professors,
                    download.totalEpisodeCount,
                    downloadedCount,
                    totalSize,
                    download.thumbnail,
                    download.largeThumbnail,
                    updatedAt = download.updatedAt,
                    createdAt = download.createdAt
                )
                // The original record is passed on only to complete the Single; onSuccess ignores
                // it and just sends the two refresh events.
                downloadMovieSeriesFacade.update(update).toSingleDefault(download)
            }
            .subscribeBy(
                onError = {},
                onSuccess = {
                    bus.send(DownloadSeriesUpdateEvent())
                    bus.send(ForceOnRefreshEvent())
                }
            )
    }

    /**
     * Only a missing series row, signalled by EmptyResultSetException, leads to an insert. An
     * existing row is left as it is, so its metadata is not refreshed by later downloads in the
     * same series.
     */
    private fun insertSeriesIfNeeded(event: DownloadPreStartEvent) {
        downloadMovieSeriesFacade.findByMovieSeriesId(event.series.id).subscribeBy(
            onError = {
                if(it is EmptyResultSetException) insertSeries(event)
            },
            onSuccess = {

            },
        )
    }

    private fun insertSeries(event: DownloadPreStartEvent) {
        // Both thumbnails must load: zip fails if either one fails, and then no series row is
        // inserted.
        val smallThumb = imageFacade.load(event.series.thumbnailSmall)
        val largeThumb = imageFacade.load(event.series.thumbnailLarge)
        // The zip is subscribed on the IO scheduler. On success the API series and both bitmaps go
        // through DownloadVideoSeries.to and then DownloadVideoSeries.from to build the row that
        // is inserted.
        Single.zip(
                smallThumb,
                largeThumb,
                BiFunction<Bitmap, Bitmap, Pair<Bitmap, Bitmap>> { smallThumb, largeThumb ->
                    Pair(smallThumb, largeThumb)
                }
        ).subscribeOnIo().subscribeBy(
            onError = {
            },
            onSuccess = { bitmap ->
                downloadMovieSeriesFacade.insert(
                    DownloadVideoSeries.from(
                        DownloadVideoSeries.to(
                            event.series,
                            bitmap.first,
                            bitmap.second
                        )
                    )
                ).subscribe()
            }
        )
    }
}
