/*
 * Defines the Room row that records the download status of one lecture series. Each row holds the
 * series metadata, its episode counts, the total byte size, two optional thumbnail images and
 * three timestamps. Default timestamps are read from the clock when the object is built, and ttl
 * defaults to two days ahead. A data class would compare ByteArray fields by reference in its
 * generated equals and hashCode, so both are overridden here to compare and hash the thumbnails by
 * content.
 */
package com.mellatro.academia.io.persistence.database.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import org.threeten.bp.ZonedDateTime

/**
 * 講義シリーズごとにダウンロード済みの状況保持用
 *
 * @param totalEpisodeCount 全エピソード数
 * @param downloadedEpisodeCount ダウンロードしたエピソード数
 * @param totalSize ダウンロードしたエピソードデータのトータルサイズ
 * @param ttl タイムリミット
 */
@Entity(tableName = TABLE_NAME_DOWNLOAD_MOVIE_SERIES)
data class DownloadMovieSeriesEntity(
    @PrimaryKey(autoGenerate = true) val id: Long? = null,
    @ColumnInfo(name = "on_demand_movie_series_id") val seriesId: Long,
    @ColumnInfo(name = "title") val title: String,
    @ColumnInfo(name = "description") val description: String,
    @ColumnInfo(name = "professors") val professors: String,
    @ColumnInfo(name = "total_episode_count") val totalEpisodeCount: Int,
    @ColumnInfo(name = "downloaded_episode_count") val downloadedEpisodeCount: Int,
    @ColumnInfo(name = "total_size") val totalSize: Long,
    @ColumnInfo(name = "thumbnail", typeAffinity = ColumnInfo.BLOB) val thumbnail: ByteArray? = null,
    @ColumnInfo(name = "large_thumbnail", typeAffinity = ColumnInfo.BLOB) val largeThumbnail: ByteArray? = null,
    @ColumnInfo(name = "ttl", typeAffinity = ColumnInfo.TEXT) val ttl: ZonedDateTime = ZonedDateTime.now().plusDays(2),
    @ColumnInfo(name = "updated_at", typeAffinity = ColumnInfo.TEXT) val updatedAt: ZonedDateTime = ZonedDateTime.now(),
    @ColumnInfo(name = "created_at", typeAffinity = ColumnInfo.TEXT) val createdAt: ZonedDateTime = ZonedDateTime.now()
) {
    // Byte arrays are compared by content
    override fun equals(other: Any?): Boolean {
        // The same reference is always equal, so the field checks are skipped.
        if (this === other) return true
        // This also rejects null, because other?.javaClass is then null.
        if (javaClass != other?.javaClass) return false

        other as DownloadMovieSeriesEntity

        // Two rows that have not been saved yet both have a null id, so they can still be equal.
        if (id != other.id) return false
        if (seriesId != other.seriesId) return false
        if (title != other.title) return false
        if (description != other.description) return false
        if (professors != other.professors) return false
        if (totalEpisodeCount != other.totalEpisodeCount) return false
        if (downloadedEpisodeCount != other.downloadedEpisodeCount) return false
        if (totalSize != other.totalSize) return false
        // Non-null against null is unequal, and two nulls are equal; contentEquals compares the
        // bytes, so [1,2] equals a separate [1,2] array.
        if (thumbnail != null) {
            if (other.thumbnail == null) return false
            if (!thumbnail.contentEquals(other.thumbnail)) return false
        } else if (other.thumbnail != null) return false
        if (largeThumbnail != null) {
            if (other.largeThumbnail == null) return false
            if (!largeThumbnail.contentEquals(other.largeThumbnail)) return false
        } else if (other.largeThumbnail != null) return false
        // ZonedDateTime equality also compares the zone, so the same instant in two different
        // zones counts as different.
        if (ttl != other.ttl) return false
        if (updatedAt != other.updatedAt) return false
        if (createdAt != other.createdAt) return false

        return true
    }

    override fun hashCode(): Int {
        // A null id hashes as 0, and each later field is folded in with the usual multiply-by-31
        // step.
        var result = id?.hashCode() ?: 0
        result = 31 * result + seriesId.hashCode()
        result = 31 * result + title.hashCode()
        result = 31 * result + description.hashCode()
        result = 31 * result + professors.hashCode()
        result = 31 * result + totalEpisodeCount
        result = 31 * result + downloadedEpisodeCount
        result = 31 * result + totalSize.hashCode()
        // contentHashCode matches contentEquals above, so byte-equal thumbnails give equal hashes,
        // which HashSet and HashMap require.
        result = 31 * result + (thumbnail?.contentHashCode() ?: 0)
        result = 31 * result + (largeThumbnail?.contentHashCode() ?: 0)
        result = 31 * result + ttl.hashCode()
        result = 31 * result + updatedAt.hashCode()
        result = 31 * result + createdAt.hashCode()
        return result
    }
}
