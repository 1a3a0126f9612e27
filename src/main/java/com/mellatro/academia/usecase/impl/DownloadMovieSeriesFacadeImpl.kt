/*
 * Adapts the download-series DAO, taken from the database client, into reactive streams of
 * DownloadVideoSeries models. Reads turn each stored entity into a model through
 * DownloadVideoSeries.from. Writes turn the model back through DownloadVideoSeries.to before
 * handing it to the DAO. Every chain ends with subscribeOnIo followed by observeOnMainThread, so
 * callers get the same scheduling from each method.
 */
package com.mellatro.academia.usecase.impl

import com.mellatro.academia.extension.observeOnMainThread
import com.mellatro.academia.extension.subscribeOnIo
import com.mellatro.academia.io.persistence.database.DatabaseClient
import com.mellatro.academia.io.persistence.database.dao.DownloadMovieSeriesDao
import com.mellatro.academia.model.DownloadVideoSeries
import com.mellatro.academia.usecase.DownloadMovieSeriesFacade
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Single
import org.threeten.bp.ZonedDateTime

class DownloadMovieSeriesFacadeImpl(
    private val client: DatabaseClient
) : DownloadMovieSeriesFacade {

    /**
     * Resolved on first use by any method below, so building this facade does not touch
     * client.database; later calls reuse the same DAO instance.
     */
    private val dao: DownloadMovieSeriesDao by lazy { client.database.downloadMovieSeriesDao() }

    override fun count(): Maybe<Int> =
        dao.count()
            .subscribeOnIo()
            .observeOnMainThread()

    override fun findAll(): Single<List<DownloadVideoSeries>> =
        dao.findAll()
            .map { entities -> entities.map { DownloadVideoSeries.from(it) } }
            .subscribeOnIo()
            .observeOnMainThread()

    override fun findByMovieSeriesId(id: Long): Single<DownloadVideoSeries> =
        dao.findByMovieSeriesId(id)
            .map { DownloadVideoSeries.from(it) }
            .subscribeOnIo()
            .observeOnMainThread()

    override fun deleteByMovieSeriesId(id: Long): Completable =
        dao.deleteByMovieSeriesId(id)
            .subscribeOnIo()
            .observeOnMainThread()

    override fun insert(item: DownloadVideoSeries): Completable =
        dao.insert(DownloadVideoSeries.to(item))
            .subscribeOnIo()
            .observeOnMainThread()

    override fun update(item: DownloadVideoSeries): Completable {
        // The caller's updatedAt is overwritten with the current time when update is called, not
        // when the Completable is subscribed. copy leaves the passed item unchanged.
        val newItem = item.copy(updatedAt = ZonedDateTime.now())
        return dao.update(DownloadVideoSeries.to(newItem))
            .subscribeOnIo()
            .observeOnMainThread()
    }

    override fun delete(item: DownloadVideoSeries): Completable =
        dao.delete(DownloadVideoSeries.to(item))
            .subscribeOnIo()
            .observeOnMainThread()

    override fun deleteAll(): Completable =
        dao.deleteAll()
            .subscribeOnIo()
            .observeOnMainThread()
}
