/*
 * Describes one row of the download_movies Room table: a downloaded episode's series and movie
 * ids, quality, URL, size, optional thumbnail bytes, text metadata, state and timestamps. The id
 * stays null until Room generates it on insert. Equality and hashing are hand-written so the
 * byte-array thumbnail counts by content, and every other property, timestamps included, takes
 * part.
 */
package com.mellatro.academia.io.persistence.database.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import org.threeten.bp.ZonedDateTime

/**
 * The unique index on on_demand_movie_id allows at most one row per movie, so inserting a second
 * row with the same movie id violates the constraint. The series index is not unique, so many
 * episodes can share one series id.
 */
@Entity(
    tableName = TABLE_NAME_DOWNLOAD_MOVIES,
    indices = [Index(value = ["on_demand_movie_id"], unique = true), Index(value = ["on_demand_movie_series_id"])]
)
data class DownloadMovieEntity(
    @PrimaryKey(autoGenerate = true) val id: Long? = null,
    @ColumnInfo(name = "on_demand_movie_series_id") val seriesId: Long,
    @ColumnInfo(name = "on_demand_movie_id") val movieId: Long,
    @ColumnInfo(name = "unique_id") val uniqueId: String,
    @ColumnInfo(name = "episode_number") val episodeNumber: Int,
    @ColumnInfo(name = "movie_quality") val movieQuality: Int,
    val progress: String,
    val duration: Long,
    @ColumnInfo(name = "movie_url") val movieUrl: String,
    @ColumnInfo(name = "movie_size") val movieSize: Long,
    val thumbnail: ByteArray? = null,
    val title: String,
    @ColumnInfo(name = "sub_title") val subTitle: String,
    val professors: String,
    val description: String,
    val state: Int,
    val scope: String,
    // Downloaded movies expire two days after they are stored
    val ttl: ZonedDateTime = ZonedDateTime.now().plusDays(2L),
    @ColumnInfo(name = "updated_at") val updatedAt: ZonedDateTime = ZonedDateTime.now(),
    @ColumnInfo(name = "created_at") val createdAt: ZonedDateTime = ZonedDateTime.now()
) {

    // Compares the thumbnail by content rather than by array reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as DownloadMovieEntity

        // The id takes part, so an entity built with the default null id never equals the same
        // movie read back after Room assigned its key.
        if (id != other.id) return false
        if (seriesId != other.seriesId) return false
        if (movieId != other.movieId) return false
        if (uniqueId != other.uniqueId) return false
        if (episodeNumber != other.episodeNumber) return false
        if (movieQuality != other.movieQuality) return false
        if (progress != other.progress) return false
        if (duration != other.duration) return false
        if (movieUrl != other.movieUrl) return false
        if (movieSize != other.movieSize) return false
        if (thumbnail != null) {
            if (other.thumbnail == null) return false
            if (!thumbnail.contentEquals(other.thumbnail)) return false
        } else if (other.thumbnail != null) return false
        if (title != other.title) return false
        if (subTitle != other.subTitle) return false
        if (professors != other.professors) return false
        if (description != other.description) return false
        if (state != other.state) return false
        if (scope != other.scope) return false
        // Timestamps default to now() at construction, so two otherwise identical entities built
        // at different instants compare unequal.
        if (ttl != other.ttl) return false
        if (updatedAt != other.updatedAt) return false
        if (createdAt != other.createdAt) return false

        return true
    }

    override fun hashCode(): Int {
        // Hashes the same fields that equals compares, folding each in as result times 31 plus its
        // hash, so equal entities always share a hash. For example, a null id starts at 0, then a
        // seriesId of 5 gives 31*0+5 = 5.
        var result = id?.hashCode() ?: 0
        result = 31 * result + seriesId.hashCode()
        result = 31 * result + movieId.hashCode()
        result = 31 * result + uniqueId.hashCode()
        result = 31 * result + episodeNumber
        result = 31 * result + movieQuality
        result = 31 * result + progress.hashCode()
        result = 31 * result + duration.hashCode()
        result = 31 * result + movieUrl.hashCode()
        result = 31 * result + movieSize.hashCode()
        // contentHashCode matches the content comparison in equals, and a null thumbnail adds 0.
        result = 31 * result + (thumbnail?.contentHashCode() ?: 0)
        result = 31 * result + title.hashCode()
        result = 31 * result + subTitle.hashCode()
        result = 31 * result + professors.hashCode()
        result = 31 * result + description.hashCode()
        result = 31 * result + state
        result = 31 * result + scope.hashCode()
        result = 31 * result + ttl.hashCode()
        result = 31 * result + updatedAt.hashCode()
        result = 31 * result + createdAt.hashCode()
        return result
    }
}
