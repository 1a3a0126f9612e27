/*
 * Carries a thumbnail playback segment for a series: its own id, a video id, and beginSec and
 * duration values. It maps field for field to and from the HTTP DTO and is parcelled as four
 * longs. The write order in writeToParcel must match the read order in the Parcel constructor.
 */
package com.mellatro.academia.model

import android.os.Parcel
import android.os.Parcelable
import com.mellatro.academia.io.http.dto.VideoSeriesThumbnailPlayingDto

data class VideoSeriesThumbnailPlaying(
        val id: Long,
        val videoId: Long,
        val beginSec: Long,
        val duration: Long
) : Parcelable {
    /**
     * Checks only id. empty() also sets videoId to INVALID_ID and both times to 0, but any value
     * whose id is -1 counts as empty, whatever its other fields hold.
     */
    fun isEmpty(): Boolean = id == INVALID_ID

    /**
     * Reads in the order writeToParcel writes: id, videoId, beginSec, duration. Because all four
     * are longs, a mismatch would swap values silently instead of failing.
     */
    constructor(source: Parcel) : this(
            source.readLong(),
            source.readLong(),
            source.readLong(),
            source.readLong()
    )

    companion object {
        // Private, so callers outside the class test emptiness through isEmpty() rather than by
        // comparing ids.
        private const val INVALID_ID = -1L

        fun empty(): VideoSeriesThumbnailPlaying = VideoSeriesThumbnailPlaying(INVALID_ID, INVALID_ID, 0L, 0L)

        fun from(videoSeriesStatusDto: VideoSeriesThumbnailPlayingDto): VideoSeriesThumbnailPlaying = VideoSeriesThumbnailPlaying(
                videoSeriesStatusDto.id,
                videoSeriesStatusDto.videoId,
                videoSeriesStatusDto.beginSec,
                videoSeriesStatusDto.duration
        )

        fun to(videoSeriesStatus: VideoSeriesThumbnailPlaying): VideoSeriesThumbnailPlayingDto = VideoSeriesThumbnailPlayingDto(
            videoSeriesStatus.id,
            videoSeriesStatus.videoId,
            videoSeriesStatus.beginSec,
            videoSeriesStatus.duration
        )

        @JvmField
        val CREATOR: Parcelable.Creator<VideoSeriesThumbnailPlaying> = object : Parcelable.Creator<VideoSeriesThumbnailPlaying> {
            override fun createFromParcel(source: Parcel): VideoSeriesThumbnailPlaying = VideoSeriesThumbnailPlaying(source)
            override fun newArray(size: Int): Array<VideoSeriesThumbnailPlaying?> = arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int = 0

    /**
     * Writing id, videoId, beginSec, then duration is the layout the Parcel constructor expects.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeLong(id)
        writeLong(videoId)
        writeLong(beginSec)
        writeLong(duration)
    }
}
