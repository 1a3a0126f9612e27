/*
 * Holds one video's metadata, playback state and free-viewing settings, converts it to and from
 * the network VideoDto, and passes it between Android components through a Parcel. The Parcel
 * constructor reads fields in the same order that writeToParcel writes them, so the two must
 * change together. Derived values such as image URLs and the speaker string are computed lazily
 * from the constructor fields. Other helpers check viewing rights against the user manager and
 * format the duration and resume position.
 */
package com.mellatro.academia.model

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.mellatro.academia.R
import com.mellatro.academia.io.http.dto.VideoDto
import com.mellatro.academia.params.VideoImageType
import com.mellatro.academia.params.VideoScope
import com.mellatro.academia.params.ViewingStateType
import com.mellatro.academia.util.user.AcademiaUserManager
import java.math.BigDecimal
import org.threeten.bp.ZonedDateTime

data class Video(
    val id: Long,
    val title: String,
    val subTitle: String,
    val description: String,
    val speakers: List<User>,
    val urls: VideoUrl,
    val images: List<VideoImage>,
    val publishedAt: ZonedDateTime,
    val duration: Long = 0L,
    val eventDate: ZonedDateTime,
    val scope: VideoScope = VideoScope.MEMBER,

    val progress: BigDecimal,
    val viewing: ViewingStateType,
    val version: Long,
    val encrypted: Boolean,
    val episodeNumber: Int?,

    val freeViewing: VideoFreeViewing
) : Parcelable {

    companion object {
        /**
         * An id of this value marks a placeholder instance, and isEmpty tests for it.
         */
        private const val INVALID_ID = -1L

        /**
         * Both timestamps take the current time, so two empty videos made at different moments are
         * not equal under data-class equality; use isEmpty to detect them.
         */
        fun empty(): Video {
            return Video(
                id = INVALID_ID,
                title = "",
                subTitle = "",
                description = "",
                speakers = listOf(),
                urls = VideoUrl.empty(),
                images = listOf(),
                publishedAt = ZonedDateTime.now(),
                duration = 0L,
                viewing = ViewingStateType.UNKNOWN,
                version = 0,
                encrypted = false,
                episodeNumber = null,
                eventDate = ZonedDateTime.now(),
                progress = BigDecimal.ZERO,
                freeViewing = VideoFreeViewing.empty()
            )
        }

        /**
         * Null DTO fields become empty strings, empty lists, empty sub-objects, zero, false or the
         * current time, so the model has no nulls except episodeNumber.
         */
        fun from(dto: VideoDto): Video {
            return Video(
                id = dto.id,
                title = dto.title.orEmpty(),
                subTitle = dto.subTitle.orEmpty(),
                description = dto.description.orEmpty(),
                speakers = dto.speakers?.map { User.from(it) } ?: listOf(),
                urls = dto.urls?.let { VideoUrl.from(it) } ?: VideoUrl.empty(),
                images = dto.images?.map { VideoImage.from(it) } ?: listOf(),
                publishedAt = dto.publishedAt ?: ZonedDateTime.now(),
                duration = dto.duration,
                eventDate = dto.eventDate ?: ZonedDateTime.now(),
                scope = dto.scope,
                progress = dto.progress,
                viewing = dto.viewing,
                version = dto.version ?: 0L,
                encrypted = dto.encrypted ?: false,
                episodeNumber = dto.episodeNumber,
                freeViewing = dto.freeViewing?.let { VideoFreeViewing.from(it) } ?: VideoFreeViewing.empty()
            )
        }

        /**
         * Only urls is turned back into null when empty; empty speaker and image lists are passed
         * on as empty lists.
         */
        fun to(model: Video): VideoDto {
            return VideoDto(
                id = model.id,
                title = model.title,
                subTitle = model.subTitle,
                description = model.description,
                speakers = model.speakers.map { User.to(it) },
                urls = if (model.urls.isEmpty()) null else VideoUrl.to(model.urls),
                images = model.images.map { VideoImage.to(it) },
                publishedAt = model.publishedAt,
                duration = model.duration,
                eventDate = model.eventDate,
                scope = model.scope,
                progress = model.progress,
                viewing = model.viewing,
                version = model.version,
                encrypted = model.encrypted,
                episodeNumber = model.episodeNumber,
                freeViewing = VideoFreeViewing.to(model.freeViewing)
            )
        }

        /**
         * Android uses this creator to rebuild a Video from a Parcel through the secondary
         * constructor.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<Video> = object : Parcelable.Creator<Video> {
            override fun createFromParcel(source: Parcel): Video = Video(source)
            override fun newArray(size: Int): Array<Video?> = arrayOfNulls(size)
        }

        /**
         * Progress is a percentage of total: 25f with a total of 200000 gives 200000 * 25 / 100 =
         * 50000, and toLong drops any fraction.
         */
        fun getOnGoingMoviePosition(progress: Float, total: Long): Long {
            return (total * progress / 100).toLong()
        }
    }

    /**
     * True only for instances whose id was set to INVALID_ID, as empty() does.
     */
    fun isEmpty(): Boolean = id == INVALID_ID

    /**
     * Takes the first image of type SHARE, or null when there is none; the result is computed once
     * and cached.
     */
    val shareImageUrl: String? by lazy {
        images.find { it.type == VideoImageType.SHARE }?.url
    }

    /**
     * Same lookup as shareImageUrl, but for the THUMBNAIL type.
     */
    val thumbnailImageUrl: String? by lazy {
        images.find { it.type == VideoImageType.THUMBNAIL }?.url
    }

    /**
     * Built only from the id, so an empty video gives a URL ending in -1.
     */
    val webUrl: String by lazy { "https://video-portal.example/movies/$id" }

    /**
     * Display names are joined with "・", so two speakers give "A・B" and no speakers give an empty
     * string.
     */
    val speakersStr: String by lazy { speakers.map { it.displayName }.joinToString("・") }

    /**
     * Each read must match the type and position of its write in writeToParcel, or later fields
     * are read from the wrong bytes.
     */
    constructor(source: Parcel) : this(
        source.readLong(),
        source.readString().orEmpty(),
        source.readString().orEmpty(),
        source.readString().orEmpty(),
        source.createTypedArrayList(User.CREATOR).orEmpty(),
        source.readParcelable<VideoUrl>(VideoUrl::class.java.classLoader) ?: VideoUrl.empty(),
        source.createTypedArrayList(VideoImage.CREATOR).orEmpty(),
        source.readSerializable() as ZonedDateTime,
        source.readLong(),
        source.readSerializable() as ZonedDateTime,
        VideoScope.values()[source.readInt()],
        source.readSerializable() as BigDecimal,
        ViewingStateType.values()[source.readInt()],
        source.readLong(),
        source.readValue(Boolean::class.java.classLoader) as Boolean,
        source.readValue(Int::class.java.classLoader) as Int?,
        source.readParcelable<VideoFreeViewing>(VideoFreeViewing::class.java.classLoader)
            ?: VideoFreeViewing.empty()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeLong(id)
        writeString(title)
        writeString(subTitle)
        writeString(description)
        writeTypedList(speakers)
        writeParcelable(urls, 0)
        writeTypedList(images)
        writeSerializable(publishedAt)
        writeLong(duration)
        writeSerializable(eventDate)
        // Enums are stored by ordinal and restored with values()[ordinal], so reordering
        // VideoScope or ViewingStateType constants changes what a parcel decodes to.
        writeInt(scope.ordinal)
        writeSerializable(progress)
        writeInt(viewing.ordinal)
        writeLong(version)
        // writeValue stores a type tag, so the nullable episodeNumber survives and readValue can
        // return null for it.
        writeValue(encrypted)
        writeValue(episodeNumber)
        writeParcelable(freeViewing, flags)
    }

    override fun describeContents(): Int = 0

    /**
     * Guest-scope videos are open to anyone; member-scope videos need the manager to report an
     * academia user.
     */
    fun hasAuthority(manager: AcademiaUserManager) = when (scope) {
        VideoScope.GUEST -> true
        VideoScope.MEMBER -> manager.isAcademiaUser()
    }

    /**
     * 再生時間の文字列を取得する
     */
    fun getLength(context: Context): String {
        // Duration is in milliseconds: 125000 gives 125 seconds, then 2 minutes and 5 seconds, and
        // any leftover milliseconds are dropped.
        val allSeconds = this.duration / 1000
        val minutes = allSeconds / 60
        val seconds = allSeconds % 60
        return context.getString(R.string.video_series_length, minutes, seconds)
    }

}
