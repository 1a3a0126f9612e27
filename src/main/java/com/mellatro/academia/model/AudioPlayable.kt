/*
 * Describes one playable audio item, built from a video with its series, an on-demand video or a
 * downloaded video, each tagged with a matching MovieType. Instances travel as Parcelables whose
 * fields are written in a fixed order that the Parcel constructor reads back identically; empty()
 * gives a placeholder with INVALID_ID ids.
 */
package com.mellatro.academia.model

import android.os.Parcel
import android.os.Parcelable
import com.mellatro.academia.params.MovieType

/**
 * seriesIdがない場合は、-1が設定されています
 */
data class AudioPlayable(
    val videoId: Long = 0,
    val seriesId: Long = 0,
    val title: String?,
    val type: MovieType = MovieType.UNKNOWN,
    val url: String?,
    val imageUrl: String?,
    val series: VideoSeries?,
    // 自動再生するか
    val needAutoPlay: Boolean = false
) : Parcelable {
    /**
     * Each read must mirror writeToParcel field for field; changing the order in one place only
     * misaligns every later value. The type is rebuilt from its stored ordinal.
     */
    constructor(source: Parcel) : this(
        source.readValue(Long::class.java.classLoader) as Long,
        source.readValue(Long::class.java.classLoader) as Long,
        source.readString(),
        MovieType.of(source.readValue(Int::class.java.classLoader) as Int),
        source.readString(),
        source.readString(),
        source.readParcelable<VideoSeries>(VideoSeries::class.java.classLoader),
        source.readValue(Boolean::class.java.classLoader) as Boolean
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeValue(videoId)
            writeValue(seriesId)
            writeString(title)
            writeValue(type.ordinal)
            writeString(url)
            writeString(imageUrl)
            // A null series is allowed: writeParcelable records null and readParcelable returns
            // null.
            writeParcelable(series, 0)
            writeValue(needAutoPlay)
        }
    }

    override fun describeContents() = 0

    companion object {

        const val INVALID_ID: Long = -1

        @JvmField
        val CREATOR: Parcelable.Creator<AudioPlayable> =
            object : Parcelable.Creator<AudioPlayable> {
                override fun createFromParcel(source: Parcel): AudioPlayable =
                    AudioPlayable(source)

                override fun newArray(size: Int): Array<AudioPlayable?> =
                    arrayOfNulls(size)
            }

        fun empty(): AudioPlayable {
            return AudioPlayable(
                INVALID_ID,
                INVALID_ID,
                "",
                MovieType.UNKNOWN,
                "",
                "",
                VideoSeries.empty(),
                false
            )
        }

        /**
         * The series id and series come from videoSeries, the type is MOOC and the url is the
         * video's sound url.
         */
        fun from(currentVideo: Video, videoSeries: VideoSeries, needAutoPlay: Boolean): AudioPlayable {
            return AudioPlayable(
                currentVideo.id,
                videoSeries.id,
                currentVideo.title,
                MovieType.MOOC,
                currentVideo.urls.sound,
                currentVideo.thumbnailImageUrl,
                videoSeries,
                needAutoPlay
            )
        }

        /**
         * The series id comes from the caller, the series is an empty placeholder and auto-play is
         * off.
         */
        fun from(video: Video, movieSeriesId: Long): AudioPlayable {
            return AudioPlayable(
                video.id,
                movieSeriesId,
                video.title,
                MovieType.ON_DEMAND,
                video.urls.sound,
                video.thumbnailImageUrl,
                VideoSeries.empty(),
                false
            )
        }

        /**
         * A download has no series, so seriesId is INVALID_ID, imageUrl is empty and the url is
         * movieUrl rather than a sound url.
         */
        fun from(downloadVideo: DownloadVideo): AudioPlayable {
            return AudioPlayable(
                downloadVideo.movieId,
                INVALID_ID,
                downloadVideo.title,
                MovieType.OFFLINE,
                downloadVideo.movieUrl,
                "",
                VideoSeries.empty(),
                false
            )
        }

        /**
         * Replaces only the video fields, keeping seriesId, type, series and needAutoPlay; an item
         * built as MOOC for video 5 becomes one for video 6, still MOOC with the same series.
         */
        fun reCreateFromSpecifiedVideo(
            currentVideo: Video,
            audioPlayable: AudioPlayable
        ): AudioPlayable {

            return audioPlayable.copy(
                videoId = currentVideo.id,
                title = currentVideo.title,
                url = currentVideo.urls.sound,
                imageUrl = currentVideo.thumbnailImageUrl
            )
        }
    }
}
