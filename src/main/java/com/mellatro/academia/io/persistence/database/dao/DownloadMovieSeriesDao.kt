/*
 * Room DAO for the download_movie_series table: writes return Completable, reads return Single or
 * Maybe, and none of them touch the database until subscribed.
 */
package com.mellatro.academia.io.persistence.database.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.mellatro.academia.io.persistence.database.entity.DownloadMovieSeriesEntity
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Single

@Dao
interface DownloadMovieSeriesDao {

    @Insert
    fun insert(item: DownloadMovieSeriesEntity): Completable

    @Update
    fun update(item: DownloadMovieSeriesEntity): Completable

    @Delete
    fun delete(item: DownloadMovieSeriesEntity): Completable

    @Query("DELETE FROM download_movie_series WHERE on_demand_movie_series_id=:id")
    fun deleteByMovieSeriesId(id: Long): Completable

    @Query("DELETE FROM download_movie_series")
    fun deleteAll(): Completable

    /**
     * COUNT(*) always yields one row, so this Maybe emits a value, zero on an empty table, rather
     * than completing empty.
     */
    @Query("SELECT COUNT(*) FROM download_movie_series")
    fun count(): Maybe<Int>

    @Query("SELECT * FROM download_movie_series")
    fun findAll(): Single<List<DownloadMovieSeriesEntity>>

    /**
     * With no matching row, Room's Single signals an error instead of emitting, so callers must
     * handle a missing series as a failure.
     */
    @Query("SELECT * FROM download_movie_series WHERE on_demand_movie_series_id=:id")
    fun findByMovieSeriesId(id: Long): Single<DownloadMovieSeriesEntity>
}
