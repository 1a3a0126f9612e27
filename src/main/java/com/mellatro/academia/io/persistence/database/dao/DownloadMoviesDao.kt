/*
 * Room DAO for the download_movies table, whose rows are looked up by movie id, series id, URL or
 * numeric state. Writes return Completable and reads return Single or Maybe, and none of them run
 * until subscribed. findByMovieIds returns a Flowable, which re-emits its list whenever the table
 * changes.
 */
package com.mellatro.academia.io.persistence.database.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.mellatro.academia.io.persistence.database.entity.DownloadMovieEntity
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Single

@Dao
interface DownloadMoviesDao {

    @Insert
    fun insert(item: DownloadMovieEntity): Completable

    @Update
    fun update(item: DownloadMovieEntity): Completable

    @Delete
    fun delete(item: DownloadMovieEntity): Completable

    /**
     * Removes only this table's rows for the series; rows in download_movie_series are untouched.
     */
    @Query("DELETE FROM download_movies WHERE on_demand_movie_series_id=:id")
    fun deleteByMovieSeriesId(id: Long): Completable

    @Query("DELETE FROM download_movies")
    fun deleteAll(): Completable

    @Query("SELECT COUNT(*) FROM download_movies")
    fun count(): Single<Int>

    /**
     * The Single errors when no row matches; LIMIT 1 returns a single row if the id repeats.
     */
    @Query("SELECT * FROM download_movies WHERE on_demand_movie_id=:id LIMIT 1")
    fun findByMovieId(id: Long): Single<DownloadMovieEntity>

    /**
     * Counts rows in the given state within series id.
     */
    @Query("SELECT count(*) FROM download_movies WHERE state=:state and on_demand_movie_series_id=:id")
    fun downloadedCountById(id: Long, state: Int): Single<Int>

    /**
     * With no LIMIT, the Single takes the first returned row when several share a URL.
     */
    @Query("SELECT * FROM download_movies WHERE movie_url=:url")
    fun findByMovieUrl(url: String): Single<DownloadMovieEntity>

    /**
     * This Maybe completes empty when nothing matches, unlike the Single lookups, which error.
     */
    @Query("SELECT * FROM download_movies WHERE :url=movie_url AND :id=on_demand_movie_series_id LIMIT 1")
    fun findByMovieUrlAndSeriesId(url: String, id: Long): Maybe<DownloadMovieEntity>

    @Query("SELECT count(*) FROM download_movies WHERE state=:state")
    fun downloadedCountByState(state: Int): Single<Int>

    @Query("SELECT * FROM download_movies")
    fun findAll(): Single<List<DownloadMovieEntity>>

    @Query("SELECT * FROM download_movies WHERE :id=on_demand_movie_series_id")
    fun findByMovieSeriesId(id: Long): Single<List<DownloadMovieEntity>>

    /**
     * Ties on updated_at are resolved in no defined order.
     */
    @Query("SELECT * FROM download_movies Order By updated_at DESC LIMIT 1")
    fun findLastUpdatedMovie(): Single<DownloadMovieEntity>

    /**
     * The state is a fixed literal here, while the other queries take it as a parameter; SUM over
     * no rows yields NULL rather than 0.
     */
    @Query("SELECT SUM(movie_size) FROM download_movies WHERE state=3 and :id=on_demand_movie_series_id")
    fun totalSize(id: Long): Single<Long>

    /**
     * Results are ordered by episode_number, whatever the order of ids.
     */
    @Query("SELECT * FROM download_movies WHERE on_demand_movie_id IN (:ids) ORDER BY episode_number ASC")
    fun findByMovieIds(ids: List<Long>): Flowable<List<DownloadMovieEntity>>
}
