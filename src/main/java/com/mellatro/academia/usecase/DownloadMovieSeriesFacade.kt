/*
 * Declares reactive storage calls for downloaded video series records, with Completable writes and
 * Single lookups.
 */
package com.mellatro.academia.usecase

import com.mellatro.academia.model.DownloadVideoSeries
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Single

interface DownloadMovieSeriesFacade {
    fun insert(item: DownloadVideoSeries): Completable

    fun update(item: DownloadVideoSeries): Completable

    fun delete(item: DownloadVideoSeries): Completable

    fun deleteByMovieSeriesId(id: Long): Completable

    fun deleteAll(): Completable

    fun findAll(): Single<List<DownloadVideoSeries>>

    fun findByMovieSeriesId(id: Long): Single<DownloadVideoSeries>

    /**
     * Unlike the other lookups, count returns Maybe, so it may complete without emitting a number.
     */
    fun count(): Maybe<Int>
}
