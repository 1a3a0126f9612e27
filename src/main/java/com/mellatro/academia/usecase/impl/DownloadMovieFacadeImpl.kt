/*
 * Exposes the downloaded-movie table as Rx streams. Each method delegates to DownloadMoviesDao,
 * converts entities to DownloadVideo models through DownloadVideo.from (and models back through
 * DownloadVideo.to for writes), runs on the io scheduler and delivers on the main thread. The DAO
 * is fetched lazily from the DatabaseClient on first use. Lookups differ in stream type: Single,
 * Maybe when a row may be absent, and Flowable for a list that can emit more than once.
 */
package com.mellatro.academia.usecase.impl

import com.mellatro.academia.extension.observeOnMainThread
import com.mellatro.academia.extension.subscribeOnIo
import com.mellatro.academia.io.persistence.database.DatabaseClient
import com.mellatro.academia.io.persistence.database.dao.DownloadMoviesDao
import com.mellatro.academia.model.DownloadVideo
import com.mellatro.academia.usecase.DownloadMovieFacade
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Single
import org.threeten.bp.ZonedDateTime

/**
 * DownloadMovie のデータ操作クラス
 */
class DownloadMovieFacadeImpl(private val client: DatabaseClient) : DownloadMovieFacade {

    /**
     * Lazy, so client.database is not touched until the first call; every later call reuses the
     * same DAO.
     */
    private val dao: DownloadMoviesDao by lazy {
        client.database.downloadMoviesDao()
    }

    override fun downloadedCountById(id: Long, state: Int): Single<Int> =
        dao.downloadedCountById(id, state)
            .subscribeOnIo()
            .observeOnMainThread()

    /**
     * Counts rows in the given state through the DAO's downloadedCountByState; the caller chooses
     * the state value.
     */
    override fun downloadFailedCountByState(state: Int): Single<Int> =
        dao.downloadedCountByState(state)
            .subscribeOnIo()
            .observeOnMainThread()

    override fun totalSize(id: Long): Single<Long> =
        dao.totalSize(id)
            .subscribeOnIo()
            .observeOnMainThread()

    override fun findAll(): Single<List<DownloadVideo>> =
        dao.findAll().map {
            // The inner map converts each entity, so an empty result becomes an empty list.
            it.map { entity ->
                DownloadVideo.from(entity)
            }
        }.subscribeOnIo().observeOnMainThread()

    override fun findByMovieUrl(url: String): Single<DownloadVideo> =
        dao.findByMovieUrl(url)
            .map { DownloadVideo.from(it) }
            .subscribeOnIo()
            .observeOnMainThread()

    /**
     * Returns Maybe, so a missing row completes empty and the conversion is skipped.
     */
    override fun findByMovieUrlAndSeriesId(url: String, id: Long): Maybe<DownloadVideo> =
        dao.findByMovieUrlAndSeriesId(url, id)
            .map { DownloadVideo.from(it) }
            .subscribeOnIo()
            .observeOnMainThread()

    override fun findByMovieId(id: Long): Single<DownloadVideo> =
        dao.findByMovieId(id)
            .map { DownloadVideo.from(it) }
            .subscribeOnIo()
            .observeOnMainThread()

    override fun findLastUpdatedMovie(): Single<DownloadVideo> =
        dao.findLastUpdatedMovie()
            .map { DownloadVideo.from(it) }
            .subscribeOnIo()
            .observeOnMainThread()

    override fun findByMovieSeriesId(id: Long): Single<List<DownloadVideo>> =
        dao.findByMovieSeriesId(id)
            .map { it.map { entity -> DownloadVideo.from(entity) } }
            .subscribeOnIo()
            .observeOnMainThread()

    override fun deleteByMovieSeriesId(id: Long): Completable =
        dao.deleteByMovieSeriesId(id)
            .subscribeOnIo()
            .observeOnMainThread()

    /**
     * Each emission of the DAO stream is converted again, so subscribers keep getting updated
     * lists until they dispose; the ids list is passed to the DAO unchanged, even when empty.
     */
    override fun findByMovieIds(ids: List<Long>): Flowable<List<DownloadVideo>> =
        dao.findByMovieIds(ids).map {
            it.map { entity ->
                DownloadVideo.from(entity)
            }
        }.subscribeOnIo().observeOnMainThread()

    override fun insert(item: DownloadVideo): Completable =
        dao.insert(DownloadVideo.to(item))
        .subscribeOnIo()
        .observeOnMainThread()

    /**
     * updatedAt is set to the current time on a copy, so the caller's item keeps its old value;
     * insert, by contrast, stores updatedAt as given.
     */
    override fun update(item: DownloadVideo): Completable =
        dao.update(DownloadVideo.to(item.copy(updatedAt = ZonedDateTime.now())))
            .subscribeOnIo()
            .observeOnMainThread()

    override fun delete(item: DownloadVideo): Completable =
        dao.delete(DownloadVideo.to(item))
            .subscribeOnIo()
            .observeOnMainThread()

    /**
     * Clears the whole table, whereas deleteByMovieSeriesId removes only one series.
     */
    override fun deleteAll(): Completable =
        dao.deleteAll()
            .subscribeOnIo()
            .observeOnMainThread()
}
