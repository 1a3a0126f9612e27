/*
 * Declares reactive storage calls for downloaded video records. Writes return Completable, and
 * lookups return Single, Maybe or Flowable. Counts take a download state as an Int ordinal.
 */
package com.mellatro.academia.usecase

import com.mellatro.academia.model.DownloadVideo
import com.mellatro.academia.params.DownloadState
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Single

interface DownloadMovieFacade {

    fun insert(item: DownloadVideo): Completable

    fun update(item: DownloadVideo): Completable

    fun delete(item: DownloadVideo): Completable

    fun deleteAll(): Completable

    fun deleteByMovieSeriesId(id: Long): Completable

    fun findAll(): Single<List<DownloadVideo>>

    fun findByMovieId(id: Long): Single<DownloadVideo>

    /**
     * Flowable may emit several lists over time rather than a single result.
     */
    fun findByMovieIds(ids: List<Long>): Flowable<List<DownloadVideo>>

    fun findByMovieUrl(url: String): Single<DownloadVideo>

    /**
     * Maybe can complete empty when no record matches both the URL and the series id, whereas a
     * Single has to emit a value or an error.
     */
    fun findByMovieUrlAndSeriesId(url: String, id: Long): Maybe<DownloadVideo>

    fun findByMovieSeriesId(id: Long): Single<List<DownloadVideo>>

    fun findLastUpdatedMovie(): Single<DownloadVideo>

    /**
     * The state defaults to STATE_FAILED.ordinal, so callers pass the enum's position, such as
     * DownloadState.STATE_COMPLETED.ordinal, rather than the enum value itself.
     */
    fun downloadFailedCountByState(state: Int = DownloadState.STATE_FAILED.ordinal): Single<Int>

    fun downloadedCountById(id: Long, state: Int = DownloadState.STATE_COMPLETED.ordinal): Single<Int>

    fun totalSize(id: Long): Single<Long>

}
