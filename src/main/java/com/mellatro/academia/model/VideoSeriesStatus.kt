/*
 * Holds a series id and its publication status, converts it to and from the HTTP DTO, and moves it
 * between Android components as a Parcelable. The Parcel constructor and writeToParcel must keep
 * the same field order: the id as a long, then the status as its enum ordinal.
 */
package com.mellatro.academia.model

import android.os.Parcel
import android.os.Parcelable
import com.mellatro.academia.io.http.dto.VideoSeriesStatusDto
import com.mellatro.academia.params.VideoStatusType

data class VideoSeriesStatus(
        val id: Long,
        val status: VideoStatusType) : Parcelable {
    /**
     * Computed once on first access; an id equal to INVALID_ID marks the placeholder built by
     * empty().
     */
    val isEmpty: Boolean by lazy { id == INVALID_ID }
    val isEnable: Boolean by lazy { status == VideoStatusType.PUBLISHED }

    /**
     * Reads the status by ordinal, so reordering or inserting VideoStatusType constants changes
     * what an already written parcel decodes to.
     */
    constructor(source: Parcel) : this(
            source.readLong(),
            VideoStatusType.values()[source.readInt()]
    )

    companion object {
        const val INVALID_ID = -1L

        fun empty(): VideoSeriesStatus = VideoSeriesStatus(INVALID_ID, VideoStatusType.PUBLISHED)

        fun from(videoSeriesStatusDto: VideoSeriesStatusDto): VideoSeriesStatus = VideoSeriesStatus(
                videoSeriesStatusDto.id,
                VideoStatusType.of(videoSeriesStatusDto.status)
        )

        fun to(videoSeriesStatus: VideoSeriesStatus): VideoSeriesStatusDto = VideoSeriesStatusDto(
                videoSeriesStatus.id,
                videoSeriesStatus.status.name
        )

        @JvmField
        val CREATOR: Parcelable.Creator<VideoSeriesStatus> = object : Parcelable.Creator<VideoSeriesStatus> {
            override fun createFromParcel(source: Parcel): VideoSeriesStatus = VideoSeriesStatus(source)
            override fun newArray(size: Int): Array<VideoSeriesStatus?> = arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeLong(id)
        writeInt(status.ordinal)
    }
}
