/*
 * Holds one downloaded video and converts it between three forms: a catalog Video through
 * from(model, ...), a database DownloadMovieEntity through from(entity) and to(model), and an
 * Android Parcel through the Parcel constructor and writeToParcel. In the entity, progress is kept
 * as a plain string, the thumbnail as bytes and the scope as its enum name. The ttl timestamp is
 * set two days ahead by default and by updateTTL, and pushed into the past by disable. It gates
 * hasAuthority and drives getTTLString. INVALID_ID marks a record with no database row.
 */
package com.mellatro.academia.model

import android.content.Context
import android.graphics.Bitmap
import android.os.Parcel
import android.os.Parcelable
import com.mellatro.academia.R
import com.mellatro.academia.extension.toBitmap
import com.mellatro.academia.extension.toByteArray
import com.mellatro.academia.io.persistence.database.entity.DownloadMovieEntity
import com.mellatro.academia.params.DownloadState
import com.mellatro.academia.params.VideoScope
import com.mellatro.academia.util.user.AcademiaUserManager
import java.math.BigDecimal
import org.threeten.bp.ZonedDateTime
import org.threeten.bp.temporal.ChronoUnit

/**
 * duration is in milliseconds, as getLength divides it by 1000. Each time default is taken when
 * the instance is built, so a record built without ttl stays valid for two days from that moment.
 */
data class DownloadVideo(
    val id: Long,
    val seriesId: Long,
    val movieId: Long,
    val uniqueId: String,
    val episodeNumber: Int,
    val movieQuality: Int,
    val progress: BigDecimal,
    val duration: Long = 0,

    val movieUrl: String,
    val movieSize: Long,
    val thumbnail: Bitmap?,

    val title: String,
    val subTitle: String,
    val professors: String,
    val description: String,
    val state: Int,
    val scope: VideoScope,

    val ttl: ZonedDateTime = ZonedDateTime.now().plusDays(2),

    val updatedAt: ZonedDateTime = ZonedDateTime.now(),

    val createdAt: ZonedDateTime = ZonedDateTime.now()
) : Parcelable {

    /**
     * Reads fields in the exact order writeToParcel writes them. Null strings become empty, and a
     * missing scope name falls back to MEMBER.
     */
    constructor(source: Parcel) : this(
        source.readLong(),
        source.readLong(),
        source.readLong(),
        source.readString() ?: "",
        source.readInt(),
        source.readInt(),
        source.readSerializable() as BigDecimal,
        source.readLong(),
        source.readString() ?: "",
        source.readLong(),
        source.readParcelable<Bitmap>(Bitmap::class.java.classLoader),
        source.readString() ?: "",
        source.readString() ?: "",
        source.readString() ?: "",
        source.readString() ?: "",
        source.readInt(),
        VideoScope.valueOf(source.readString() ?: VideoScope.MEMBER.name),
        source.readSerializable() as ZonedDateTime,
        source.readSerializable() as ZonedDateTime,
        source.readSerializable() as ZonedDateTime
    )

    // Field order must match the Parcel constructor
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
        dest.writeLong(seriesId)
        dest.writeLong(movieId)
        dest.writeString(uniqueId)
        dest.writeInt(episodeNumber)
        dest.writeInt(movieQuality)
        dest.writeSerializable(progress)
        dest.writeLong(duration)
        dest.writeString(movieUrl)
        dest.writeLong(movieSize)
        // A null thumbnail is written as a null marker, and readParcelable gives it back as null.
        dest.writeParcelable(thumbnail, 0)
        dest.writeString(title)
        dest.writeString(subTitle)
        dest.writeString(professors)
        dest.writeString(description)
        dest.writeInt(state)
        // Scope travels as its enum name so the constructor can rebuild it with valueOf.
        dest.writeString(scope.name)
        dest.writeSerializable(ttl)
        dest.writeSerializable(updatedAt)
        dest.writeSerializable(createdAt)
    }

    override fun describeContents(): Int = 0

    companion object {
        /**
         * isEmpty tests for this value, and to() turns it into a null id so the database can
         * assign one.
         */
        const val INVALID_ID = -1L
        /**
         * Every record built from a Video starts with this placeholder unique id.
         */
        private const val INVALID_UNIQUE_ID = "invalidId"
        private const val DEFAULT_EPISODE_NUM = 1

        @JvmField
        val CREATOR: Parcelable.Creator<DownloadVideo> = object : Parcelable.Creator<DownloadVideo> {
            override fun createFromParcel(source: Parcel): DownloadVideo = DownloadVideo(source)
            override fun newArray(size: Int): Array<DownloadVideo?> = arrayOfNulls(size)
        }

        /**
         * Builds a placeholder that isEmpty reports as empty. duration is also -1 here, and ttl
         * still defaults to two days ahead.
         */
        fun empty(): DownloadVideo = DownloadVideo(
            INVALID_ID,
            INVALID_ID,
            INVALID_ID,
            "",
            0,
            0,
            BigDecimal.ZERO,
            INVALID_ID,
            "",
            0,
            null,
            "",
            "",
            "",
            "",
            0,
            VideoScope.MEMBER
        )

        /**
         * The id stays INVALID_ID, so saving through to() inserts a new row. A null episode number
         * becomes 1, and professors is taken from speakersStr.
         */
        fun from(
            model: Video,
            seriesId: Long,
            movieUrl: String = "",
            movieQuality: Int,
            movieSize: Long = 0,
            thumbnail: Bitmap? = null,
            state: Int = DownloadState.STATE_INITIALIZED.ordinal
        ): DownloadVideo = DownloadVideo(
            INVALID_ID,
            seriesId,
            model.id,
            INVALID_UNIQUE_ID,
            model.episodeNumber ?: DEFAULT_EPISODE_NUM,
            movieQuality,
            model.progress,
            model.duration,
            movieUrl,
            movieSize,
            thumbnail,
            model.title,
            model.subTitle,
            model.speakersStr,
            model.description,
            state,
            model.scope
        )

        /**
         * A null entity id becomes -1, which equals INVALID_ID, so the result counts as empty.
         * valueOf throws IllegalArgumentException if the stored scope is not a known name.
         */
        fun from(entity: DownloadMovieEntity): DownloadVideo = DownloadVideo(
            entity.id ?: -1L,
            entity.seriesId,
            entity.movieId,
            entity.uniqueId,
            entity.episodeNumber,
            entity.movieQuality,
            entity.progress.convertStringToBigDecimal(),
            entity.duration,

            entity.movieUrl,
            entity.movieSize,
            entity.thumbnail?.toBitmap(),

            entity.title,
            entity.subTitle,
            entity.professors,
            entity.description,
            entity.state,
            VideoScope.valueOf(entity.scope),

            entity.ttl,
            entity.updatedAt,
            entity.createdAt
        )

        /**
         * toPlainString keeps exponent notation out of the stored text, so a progress of 1E+2 is
         * saved as "100".
         */
        fun to(
            model: DownloadVideo
        ): DownloadMovieEntity = DownloadMovieEntity(
            if (model.id == INVALID_ID) null else model.id,
            model.seriesId,
            model.movieId,
            model.uniqueId,
            model.episodeNumber,
            model.movieQuality,
            model.progress.toPlainString(),
            model.duration,

            model.movieUrl,
            model.movieSize,
            model.thumbnail?.toByteArray(),

            model.title,
            model.subTitle,
            model.professors,
            model.description,
            model.state,
            model.scope.name,
            model.ttl,
            model.updatedAt,
            model.createdAt
        )

        /**
         * A null or empty string gives zero. Any other text goes to BigDecimal, which throws
         * NumberFormatException if the text is not numeric.
         */
        private fun String?.convertStringToBigDecimal(): BigDecimal {
            val dataStr = if (isNullOrEmpty().not() && this != null) {
                this
            } else {
                "0.0"
            }
            return BigDecimal(dataStr)
        }
    }

    fun isEmpty(): Boolean = id == INVALID_ID

    /**
     * Returns true only while the current time is strictly before ttl.
     */
    private fun isEnable(): Boolean = ZonedDateTime.now().isBefore(ttl)

    /**
     * lazy computes the value once, on first access, and the same instance keeps that value
     * afterwards. The copies made by updateTTL and disable compute their own values.
     */
    private val ttlDiffHour: Long by lazy {
        ChronoUnit.HOURS.between(ZonedDateTime.now(), ttl)
    }

    private val ttlDiffMinutes: Long by lazy {
        ChronoUnit.MINUTES.between(ZonedDateTime.now(), ttl)
    }

    /**
     * GUEST videos need only an unexpired ttl. MEMBER videos also need manager.isAcademiaUser().
     */
    fun hasAuthority(manager: AcademiaUserManager): Boolean = when (scope) {
        VideoScope.GUEST -> isEnable()
        VideoScope.MEMBER -> if (isEnable()) manager.isAcademiaUser() else false
    }

    /**
     * For example, a duration of 125000 ms gives 125 s, which formats as 2 minutes and 5 seconds.
     */
    fun getLength(context: Context): String {
        val totalSeconds = duration / 1000
        val minutes = totalSeconds / 60
        val seconds = totalSeconds % 60
        return context.getString(R.string.video_series_length, minutes, seconds)
    }

    /**
     * Returns a new copy and leaves this instance unchanged.
     */
    fun updateTTL(): DownloadVideo = copy(
        ttl = ZonedDateTime.now().plusDays(2)
    )

    fun disable(): DownloadVideo = copy(
        ttl = ZonedDateTime.now().minusDays(2)
    )

    /**
     * HOURS.between truncates. With 59 minutes left, ttlDiffHour is 0, so the minutes text shows
     * 59. More than 24 hours left gives an empty string. An expired ttl gives a negative minute
     * count.
     */
    fun getTTLString(context: Context): String = when (ttlDiffHour) {
        in 1..24 -> context.getString(R.string.download_movie_expire_hour, ttlDiffHour)
        else -> if (ttlDiffHour > 24) "" else context.getString(R.string.download_movie_expire_minutes, ttlDiffMinutes)
    }
}
