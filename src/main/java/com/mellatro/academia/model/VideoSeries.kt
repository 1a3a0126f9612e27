/*
 * Holds one video series and converts it to and from its HTTP transfer object and an Android
 * Parcel. The companion's from builds the model from the transfer object, ordering videos by
 * episode number, and to maps it back. The Parcel constructor must read fields in exactly the
 * order writeToParcel writes them. Viewing state, current video and image URLs are derived from
 * the videos and images lists. The empty instance uses INVALID_ID, which isEmpty checks for.
 */
package com.mellatro.academia.model

import android.os.Parcel
import android.os.Parcelable
import com.mellatro.academia.io.http.dto.VideoSeriesDto
import com.mellatro.academia.params.VideoImageType
import com.mellatro.academia.params.VideoSeriesType
import com.mellatro.academia.params.ViewingStateType
import java.math.BigDecimal
import org.threeten.bp.ZonedDateTime

data class VideoSeries(
    val id: Long,
    val type: VideoSeriesType,
    val title: String,
    val description: String,
    val vision: String,
    val substances: String,
    val speakers: List<User>,
    val duration: Long,
    val images: List<VideoSeriesImage>,
    val documents: List<VideoSeriesDocument>,
    val videos: List<Video>,
    val videoTotalCount: Int,
    val lastPlayedVideoId: Long?,
    val progress: BigDecimal,
    val version: Long,
    val favorite: Boolean,
    val thumbnailPlaying: VideoSeriesThumbnailPlaying,
    val publishedAt: ZonedDateTime?
) : Parcelable {
    /**
     * Only the id is compared, so a series built by empty() and then copied with other changes
     * still counts as empty.
     */
    fun isEmpty() = id == INVALID_ID

    val isViewing: Boolean
        get() = viewing == ViewingStateType.VIEWING

    /**
     * Falls back to the first video when lastPlayedVideoId is null or matches no video, so the
     * videos list must not be empty.
     */
    val latestMovie: Video
        get() = videos.find {
            it.id == lastPlayedVideoId
        } ?: videos.first()

    /**
     * Counts only the loaded videos, not videoTotalCount.
     */
    fun isSingleEpisode() = videos.size == 1

    /**
     * Built lazily from id; copy() creates a new instance, so lazy values are computed again for
     * it.
     */
    val webUrl by lazy { "https://video-school.example/academia/moocs/$id" }

    /**
     * Takes the first COVER image and falls back to the URL of VideoSeriesImage.empty(), so the
     * result is never null.
     */
    val thumbnail by lazy {
        images.find {
            it.type == VideoImageType.COVER
        }?.url ?: VideoSeriesImage.empty().url
    }

    val thumbnailSmall by lazy {
        images.find {
            it.type == VideoImageType.THUMBNAIL_S
        }?.url ?: VideoSeriesImage.empty().url
    }

    val thumbnailLarge by lazy {
        images.find {
            it.type == VideoImageType.THUMBNAIL_L
        }?.url ?: VideoSeriesImage.empty().url
    }

    val link by lazy { link(id) }

    val allSpeakersStr by lazy {
        // Speakers keep their list order; with no speakers the result is an empty string.
        speakers.map { it.displayName }.joinToString("・")
    }

    /**
     * Evaluated once, on first access, against the clock at that moment, so a long-lived instance
     * keeps its first answer. A null publishedAt gives false.
     */
    val isNew by lazy {
        publishedAt?.isAfter(ZonedDateTime.now().minusDays(7)) ?: false
    }

    /**
     * Mirrors writeToParcel field by field; adding, removing or reordering a field on one side
     * only misaligns every read after it.
     */
    constructor(source: Parcel) : this(
        source.readLong(),
        VideoSeriesType.values()[source.readInt()],
        source.readString() ?: "",
        source.readString() ?: "",
        source.readString() ?: "",
        source.readString() ?: "",
        source.createTypedArrayList(User.CREATOR) ?: emptyList(),
        source.readLong(),
        source.createTypedArrayList(VideoSeriesImage.CREATOR) ?: emptyList(),
        source.createTypedArrayList(VideoSeriesDocument.CREATOR) ?: emptyList(),
        source.createTypedArrayList(Video.CREATOR) ?: emptyList(),
        source.readInt(),
        source.readValue(Long::class.java.classLoader) as Long?,
        source.readSerializable() as BigDecimal,
        source.readLong(),
        1 == source.readInt(),
        source.readParcelable<VideoSeriesThumbnailPlaying>(VideoSeriesThumbnailPlaying::class.java.classLoader)
            ?: VideoSeriesThumbnailPlaying.empty(),
        source.readSerializable() as ZonedDateTime?
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
        // Stored as an ordinal, matching the index lookup in the Parcel constructor.
        dest.writeInt(type.ordinal)
        dest.writeString(title)
        dest.writeString(description)
        dest.writeString(vision)
        dest.writeString(substances)
        dest.writeTypedList(speakers)
        dest.writeLong(duration)
        dest.writeTypedList(images)
        dest.writeTypedList(documents)
        dest.writeTypedList(videos)
        dest.writeInt(videoTotalCount)
        dest.writeValue(lastPlayedVideoId)
        dest.writeSerializable(progress)
        dest.writeLong(version)
        // Booleans travel as 1 or 0; the reader treats only 1 as true.
        dest.writeInt(if (favorite) 1 else 0)
        dest.writeParcelable(thumbnailPlaying, flags)
        dest.writeSerializable(publishedAt)
    }

    override fun describeContents(): Int = 0

    fun updateFavorite(isFavorite: Boolean): VideoSeries {
        return copy(favorite = isFavorite)
    }

    /**
     * すべて視聴済みならFINISHED、すべて未視聴ならNOT_VIEWING、
     * 視聴中の動画があればVIEWING、それ以外はUNKNOWNとする
     */
    val viewing: ViewingStateType
        get() = when {
            // An empty videos list satisfies all(), so a series with no videos reports FINISHED. A
            // mix of FINISHED and NOT_VIEWING videos with none VIEWING gives UNKNOWN.
            videos.all { it.viewing == ViewingStateType.FINISHED } -> ViewingStateType.FINISHED
            videos.all { it.viewing == ViewingStateType.NOT_VIEWING } -> ViewingStateType.NOT_VIEWING
            videos.any { it.viewing == ViewingStateType.VIEWING } -> ViewingStateType.VIEWING
            else -> ViewingStateType.UNKNOWN
        }

    // 最後に一致した位置を1始まりで返す（見つからなければ1）
    fun getIndex(target: Video): Int {
        var index = 0
        // Keeps scanning after a match, so duplicate ids resolve to the last one; for ids 5, 8, 5
        // and a target with id 5 the result is 3.
        videos.forEachIndexed { i, video ->
            if (video.id == target.id) {
                index = i
            }
        }
        return index + 1
    }

    companion object {
        private const val INVALID_ID = -1L

        @JvmField
        val CREATOR = object : Parcelable.Creator<VideoSeries> {
            override fun createFromParcel(source: Parcel): VideoSeries = VideoSeries(source)

            override fun newArray(size: Int): Array<VideoSeries?> = arrayOfNulls(size)
        }

        fun getVideoById(id: Long, series: VideoSeries): Video {
            // Throws NoSuchElementException when no video has the id.
            return series.videos.first { it.id == id }
        }

        /**
         * Produces the same string as webUrl, but without needing an instance.
         */
        fun link(id: Long): String {
            return "https://video-school.example/academia/moocs/$id"
        }

        /**
         * publishedAt is set to now, so isNew is true for the empty instance.
         */
        fun empty(): VideoSeries {
            return VideoSeries(
                id = INVALID_ID,
                type = VideoSeriesType.UNKNOWN,
                title = "",
                description = "",
                vision = "",
                substances = "",
                speakers = emptyList(),
                duration = 0,
                images = emptyList(),
                documents = emptyList(),
                videos = emptyList(),
                videoTotalCount = 0,
                lastPlayedVideoId = 0,
                progress = BigDecimal.ZERO,
                version = 0,
                favorite = false,
                thumbnailPlaying = VideoSeriesThumbnailPlaying.empty(),
                publishedAt = ZonedDateTime.now()
            )
        }

        fun from(dto: VideoSeriesDto): VideoSeries {
            return VideoSeries(
                id = dto.id,
                type = dto.type,
                title = dto.title,
                description = dto.description,
                vision = dto.vision,
                substances = dto.substances,
                speakers = dto.speakers.map { User.from(it) },
                duration = dto.duration,
                images = dto.images.map { VideoSeriesImage.from(it) },
                documents = dto.documents.map { VideoSeriesDocument.from(it) },
                videos = dto.videos.sortedBy { it.episodeNumber ?: 0 }.map { Video.from(it) },
                videoTotalCount = dto.videoTotalCount,
                lastPlayedVideoId = dto.lastPlayedVideoId,
                progress = dto.progress,
                version = dto.version,
                favorite = dto.favorite,
                thumbnailPlaying = dto.thumbnailPlaying?.let {
                    // A missing thumbnailPlaying becomes the empty placeholder, and to() later
                    // writes that placeholder back instead of null.
                    VideoSeriesThumbnailPlaying.from(it)
                } ?: VideoSeriesThumbnailPlaying.empty(),
                publishedAt = dto.publishedAt
            )
        }

        fun to(model: VideoSeries): VideoSeriesDto {
            return VideoSeriesDto(
                id = model.id,
                type = model.type,
                title = model.title,
                description = model.description,
                vision = model.vision,
                substances = model.substances,
                speakers = model.speakers.map { User.to(it) },
                duration = model.duration,
                images = model.images.map { VideoSeriesImage.to(it) },
                documents = model.documents.map { VideoSeriesDocument.to(it) },
                videos = model.videos.map { Video.to(it) },
                videoTotalCount = model.videoTotalCount,
                lastPlayedVideoId = model.lastPlayedVideoId,
                progress = model.progress,
                version = model.version,
                favorite = model.favorite,
                thumbnailPlaying = VideoSeriesThumbnailPlaying.to(model.thumbnailPlaying),
                publishedAt = model.publishedAt
            )
        }
    }
}
