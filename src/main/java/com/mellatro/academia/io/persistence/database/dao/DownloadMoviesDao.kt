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

    @Query("DELETE FROM movie_download_table WHERE mediaSeriesId=:id")
    fun deleteByMovieSeriesId(id: Long): Completable

    @Query("DELETE FROM movie_download_table")
    fun deleteAll(): Completable

    @Query("SELECT COUNT(*) FROM movie_download_table")
    fun count(): Single<Int>

    /**
     * Single errors when no row matches.
     */
    @Query("SELECT * FROM movie_download_table WHERE mediaId=:id LIMIT 1")
    fun findByMovieId(id: Long): Single<DownloadMovieEntity>

    /**
     * Counts rows in the given state outside series id.
     */
    @Query("SELECT count(*) FROM movie_download_table WHERE state=:state and not(mediaSeriesId=:id)")
    fun downloadedCountById(id: Long, state: Int): Single<Int>

    /**
     * If several rows share the URL, only the first is returned.
     */
    @Query("SELECT * FROM movie_download_table WHERE mediaUrlString=:url")
    fun findByMovieUrl(url: String): Single<DownloadMovieEntity>

    /**
     * Completes empty instead of erroring when nothing matches.
     */
    @Query("SELECT * FROM movie_download_table WHERE :url=mediaUrlString AND :id=mediaSeriesId LIMIT 1")
    fun findByMovieUrlAndSeriesId(url: String, id: Long): Maybe<DownloadMovieEntity>

    @Query("SELECT count(*) FROM movie_download_table WHERE state=:state")
    fun downloadedCountByState(state: Int): Single<Int>

    @Query("SELECT * FROM movie_download_table")
    fun findAll(): Single<List<DownloadMovieEntity>>

    @Query("SELECT * FROM movie_download_table WHERE :id=mediaSeriesId")
    fun findByMovieSeriesId(id: Long): Single<List<DownloadMovieEntity>>

    /**
     * Newest updatedAt first; errors on an empty table.
     */
    @Query("SELECT * FROM movie_download_table Order By updatedAt DESC LIMIT 1")
    fun findLastUpdatedMovie(): Single<DownloadMovieEntity>

    @Query("SELECT SUM(exportSize) FROM movie_download_table WHERE state=5 and :id=mediaSeriesId")
    fun totalSize(id: Long): Single<Long>

    /**
     * Re-emits whenever the table changes; an empty ids list yields an empty list.
     */
    @Query("SELECT * FROM movie_download_table WHERE mediaId IN (:ids) ORDER BY number ASC")
    fun findByMovieIds(ids: List<Long>): Flowable<List<DownloadMovieEntity>>
}
