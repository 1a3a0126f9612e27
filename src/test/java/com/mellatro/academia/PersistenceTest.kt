/*
 * Checks the app's Room download tables and its key-value store readers. The first test inserts
 * download rows through the DAOs and reads them back two ways: through DownloadMovieFacade and
 * through the DAOs' own queries. Each call is run on the io scheduler and blocked on. The second
 * test builds readers over empty SharedPreferences and compares every no-argument getter with the
 * same getter on the schema, so an unset key must yield the schema's default.
 */
package com.mellatro.academia

import androidx.room.EmptyResultSetException
import com.mellatro.academia.io.persistence.database.DatabaseClient
import com.mellatro.academia.io.persistence.database.entity.DownloadMovieEntity
import com.mellatro.academia.io.persistence.database.entity.DownloadMovieSeriesEntity
import com.mellatro.academia.io.persistence.kvs.ApplicationGlobalKVS
import com.mellatro.academia.io.persistence.kvs.ApplicationGlobalKVSSchema
import com.mellatro.academia.io.persistence.kvs.UserDomesticKVS
import com.mellatro.academia.io.persistence.kvs.UserDomesticKVSSchema
import com.mellatro.academia.params.DownloadState
import com.mellatro.academia.params.UserRole
import com.mellatro.academia.params.VideoQualityType
import com.mellatro.academia.usecase.DownloadMovieFacade
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.kodein.di.generic.instance
import org.robolectric.RuntimeEnvironment
import org.threeten.bp.ZoneOffset
import org.threeten.bp.ZonedDateTime

/** The Room DAO queries on the app's own database, and the KVS readers' defaults. */
class PersistenceTest : AppTestBase() {

    /**
     * Fixed reference time at +09:00. ttl, updatedAt and createdAt are offsets from it, so the
     * comparisons below are exact.
     */
    private val at = ZonedDateTime.of(2020, 4, 1, 10, 0, 0, 0, ZoneOffset.ofHours(9))

    // Room refuses queries on the main thread, which is the test thread here
    private fun <T> Single<T>.io(): T = subscribeOn(Schedulers.io()).blockingGet()
    /**
     * Completable form of io above: subscribes on the io scheduler and blocks until completion or
     * error.
     */
    private fun Completable.io() = subscribeOn(Schedulers.io()).blockingAwait()

    private fun movie(series: Long, id: Long, episode: Int, state: DownloadState, size: Long, minutes: Long = 0) = DownloadMovieEntity(
        seriesId = series, movieId = id, uniqueId = "u$id", episodeNumber = episode, movieQuality = 0, progress = "0",
        duration = 60000, movieUrl = "http://hls/$id/low.m3u8", movieSize = size, title = "t", subTitle = "s", professors = "p",
        description = "d", state = state.ordinal, scope = "PUBLIC", ttl = at.plusDays(2), updatedAt = at.plusMinutes(minutes), createdAt = at)

    @Test
    fun downloadQueriesCountAndSumTheCompletedRowsOfOneSeries() {
        val db: DatabaseClient by appKodein.instance()
        val movies: DownloadMovieFacade by appKodein.instance()
        val dao = db.database.downloadMoviesDao()
        // Series 1 has two completed rows (100 and 50 bytes) and one failed row (999); series 2
        // has only a started row of 7.
        listOf(
            movie(1, 11, 2, DownloadState.STATE_COMPLETED, 100), movie(1, 12, 1, DownloadState.STATE_COMPLETED, 50, minutes = 5),
            movie(1, 13, 3, DownloadState.STATE_FAILED, 999), movie(2, 21, 1, DownloadState.STATE_STARTED, 7)
        ).forEach { dao.insert(it).io() }

        // what the download monitor reads once a download completes
        assertEquals(2, await(movies.downloadedCountById(1).test()).values().single())
        // 100 + 50 = 150: the failed row's 999 is left out, so the sum covers completed rows only.
        assertEquals(150L, await(movies.totalSize(1).test()).values().single())
        // no completed row: the monitor removes the series on this error
        await(movies.totalSize(2).test()).assertError(EmptyResultSetException::class.java)

        // Counting by state spans all series; only movie 13 is failed.
        assertEquals(1, dao.downloadedCountByState(DownloadState.STATE_FAILED.ordinal).io())
        // Asked for 11 then 12, the query returns 12 before 11, so its order does not follow the
        // id list.
        assertEquals(listOf(12L, 11L), dao.findByMovieIds(listOf(11, 12)).subscribeOn(Schedulers.io()).blockingFirst().map { it.movieId })
        // That URL belongs to series 1, so the lookup with series 2 finds no row and blockingGet
        // yields null.
        assertNull(dao.findByMovieUrlAndSeriesId("http://hls/11/low.m3u8", 2).subscribeOn(Schedulers.io()).blockingGet())
        // Movie 12 was updated 5 minutes after the rest, so it is the last updated. isEqual
        // compares instants, not zones.
        dao.findLastUpdatedMovie().io().let {
            assertEquals(12L, it.movieId)
            assertTrue(it.updatedAt.isEqual(at.plusMinutes(5)))
        }

        val series = db.database.downloadMovieSeriesDao()
        // Round trip on the series table: insert, read back by series id, delete, then the table
        // count must be zero.
        series.insert(DownloadMovieSeriesEntity(seriesId = 7, title = "t", description = "d", professors = "p", totalEpisodeCount = 3,
            downloadedEpisodeCount = 1, totalSize = 10, ttl = at, updatedAt = at, createdAt = at)).io()
        assertEquals(3, series.findByMovieSeriesId(7).io().totalEpisodeCount)
        series.deleteByMovieSeriesId(7).io()
        assertEquals(0, series.count().subscribeOn(Schedulers.io()).blockingGet())
    }

    @Test
    fun kvsReadersDefaultToTheSchema() {
        val app = RuntimeEnvironment.getApplication()
        // fresh stores: the app's own ones are written at start
        val user = UserDomesticKVS(app.getSharedPreferences("empty-user", 0))
        val global = ApplicationGlobalKVS(app.getSharedPreferences("empty-global", 0))
        // For each anonymous subclass, javaClass.superclass is the schema class itself, so its
        // declared getters are the ones compared. The getter's name labels any mismatch.
        listOf(object : UserDomesticKVSSchema() {} to user, object : ApplicationGlobalKVSSchema() {} to global).forEach { (schema, kvs) ->
            schema.javaClass.superclass.declaredMethods.filter { it.name.startsWith("get") && it.parameterCount == 0 }.forEach {
                assertEquals(it.name, it.invoke(schema), kvs.javaClass.getMethod(it.name).invoke(kvs))
            }
        }
        // Two defaults checked by value: role GUEST and download quality LOW.
        assertEquals(UserRole.GUEST.ordinal, user.role)
        assertEquals(VideoQualityType.LOW.ordinal, user.downloadQuality)
    }
}
