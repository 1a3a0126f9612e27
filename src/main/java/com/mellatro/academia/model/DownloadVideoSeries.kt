/*
 * Holds one downloaded video series record with an expiry time, converts it to and from the
 * DownloadMovieSeriesEntity persistence row, and can be sent through a Parcel. The from and to
 * mappers link model and entity: INVALID_ID on the model stands for a null entity id, and
 * thumbnails switch between Bitmap and byte arrays through toBitmap and toByteArray. Access is
 * granted only while the current time is before ttl, and updateTTL and disable return copies with
 * ttl moved two days ahead or two days back. The Parcel constructor must read fields in exactly
 * the order writeToParcel writes them.
 */
package com.mellatro.academia.model

import android.graphics.Bitmap
import android.os.Parcel
import android.os.Parcelable
import com.mellatro.academia.extension.toBitmap
import com.mellatro.academia.extension.toByteArray
import com.mellatro.academia.io.persistence.database.entity.DownloadMovieSeriesEntity
import org.threeten.bp.ZonedDateTime

/**
 * Default values are taken when the constructor runs, so an instance built now without a ttl
 * expires two days later and gets updatedAt and createdAt equal to now.
 */
data class DownloadVideoSeries(
    val id: Long,
    val seriesId: Long,
    val title: String,
    val description: String,
    val professors: String,
    val totalEpisodeCount: Int,
    val downloadedEpisodeCount: Int,
    val totalSize: Long,
    val thumbnail: Bitmap?,
    val largeThumbnail: Bitmap?,
    val ttl: ZonedDateTime = ZonedDateTime.now().plusDays(2),
    val updatedAt: ZonedDateTime = ZonedDateTime.now(),
    val createdAt: ZonedDateTime = ZonedDateTime.now()
) : Parcelable {

    /**
     * Lazy caching is safe because id is a val, so an instance built by empty() always reports
     * true.
     */
    val isEmpty: Boolean by lazy { id == INVALID_ID }

    /**
     * Reads must follow writeToParcel's order field by field, and a null string read back becomes
     * "" rather than failing.
     */
    constructor(source: Parcel) : this(
        source.readLong(),
        source.readLong(),
        source.readString() ?: "",
        source.readString() ?: "",
        source.readString() ?: "",
        source.readInt(),
        source.readInt(),
        source.readLong(),
        source.readParcelable(Bitmap::class.java.classLoader),
        source.readParcelable(Bitmap::class.java.classLoader),
        source.readSerializable() as ZonedDateTime,
        source.readSerializable() as ZonedDateTime,
        source.readSerializable() as ZonedDateTime
    )

    /**
     * Bitmaps are written as Parcelable with flags 0 and may be null, while the three date-times
     * are written as Serializable.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
        dest.writeLong(seriesId)
        dest.writeString(title)
        dest.writeString(description)
        dest.writeString(professors)
        dest.writeInt(totalEpisodeCount)
        dest.writeInt(downloadedEpisodeCount)
        dest.writeLong(totalSize)
        dest.writeParcelable(thumbnail, 0)
        dest.writeParcelable(largeThumbnail, 0)
        dest.writeSerializable(ttl)
        dest.writeSerializable(updatedAt)
        dest.writeSerializable(createdAt)
    }

    override fun describeContents(): Int = 0

    /**
     * Checked against the clock on every call, so the same instance can turn from true to false
     * once ttl passes.
     */
    private val isEnable: Boolean
        get() = ZonedDateTime.now().isBefore(ttl)

    /**
     * Returns a new instance and leaves this one unchanged, so the caller must store the copy for
     * the extension to count.
     */
    fun updateTTL(): DownloadVideoSeries = copy(ttl = ZonedDateTime.now().plusDays(2))

    /**
     * Putting ttl two days in the past makes hasAuthority return false at once for the returned
     * copy.
     */
    fun disable(): DownloadVideoSeries = copy(ttl = ZonedDateTime.now().minusDays(2))

    fun hasAuthority(): Boolean = isEnable

    companion object {
        const val INVALID_ID = -1L

        /**
         * Marker record with invalid id, seriesId and totalSize -1, zero counts, no thumbnails and
         * default timestamps.
         */
        fun empty(): DownloadVideoSeries = DownloadVideoSeries(
            INVALID_ID, -1, "", "", "", 0, 0, -1, null, null)

        /**
         * An entity with a null id (not yet stored) becomes INVALID_ID, so the result reports
         * isEmpty as true.
         */
        fun from(entity: DownloadMovieSeriesEntity): DownloadVideoSeries =
            DownloadVideoSeries(entity.id ?: INVALID_ID,
                                entity.seriesId,
                                entity.title,
                                entity.description,
                                entity.professors,
                                entity.totalEpisodeCount,
                                entity.downloadedEpisodeCount,
                                entity.totalSize,
                                entity.thumbnail?.toBitmap(),
                                entity.largeThumbnail?.toBitmap(),
                                entity.ttl,
                                entity.updatedAt,
                                entity.createdAt
                                )

        /**
         * The reverse of from: INVALID_ID turns back into a null id so the row is treated as new.
         */
        fun to(model: DownloadVideoSeries): DownloadMovieSeriesEntity =
            DownloadMovieSeriesEntity(if (model.id == INVALID_ID) null else model.id,
                                      model.seriesId,
                                      model.title,
                                      model.description,
                                      model.professors,
                                      model.totalEpisodeCount,
                                      model.downloadedEpisodeCount,
                                      model.totalSize,
                                      model.thumbnail?.toByteArray(),
                                      model.largeThumbnail?.toByteArray(),
                                      model.ttl,
                                      model.updatedAt,
                                      model.createdAt)

        /**
         * Builds a new row for a series about to be downloaded: null id, zero downloaded episodes
         * and zero size, while ttl and the timestamps are not passed here.
         */
        fun to(model: VideoSeries, thumbnail: Bitmap? = null, largeThumbnail: Bitmap?): DownloadMovieSeriesEntity =
            DownloadMovieSeriesEntity(null,
                                      model.id,
                                      model.title,
                                      model.description,
                                      model.allSpeakersStr,
                                      model.videoTotalCount,
                                      0,
                                      0,
                                      thumbnail?.toByteArray(),
                                      largeThumbnail?.toByteArray())

        @JvmField
        val CREATOR = object : Parcelable.Creator<DownloadVideoSeries> {
            override fun createFromParcel(source: Parcel): DownloadVideoSeries = DownloadVideoSeries(source)
            override fun newArray(size: Int): Array<DownloadVideoSeries?> = arrayOfNulls(size)
        }
    }
}
