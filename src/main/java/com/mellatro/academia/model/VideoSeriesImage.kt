/*
 * Describes one image of a video series, with its type and url, and converts it to and from its
 * DTO and Parcel form. The VideoImageType crosses the Parcel as its ordinal, so the writer and the
 * reader must share the same constant order.
 */
package com.mellatro.academia.model

import android.os.Parcel
import android.os.Parcelable
import com.mellatro.academia.io.http.dto.VideoSeriesImageDto
import com.mellatro.academia.params.VideoImageType

data class VideoSeriesImage(
        val id: Long,
        val type: VideoImageType,
        val url: String
) : Parcelable {
    private val isEmpty: Boolean by lazy {
        id == INVALID_ID
    }

    /**
     * values()[ordinal] turns the stored int back into the enum; an ordinal outside the array
     * throws, and reordering the enum constants changes which type an ordinal decodes to.
     */
    constructor(source: Parcel) : this(
            source.readLong(),
            VideoImageType.values()[source.readInt()],
            source.readString() ?: ""
    )

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeLong(id)
        writeInt(type.ordinal)
        writeString(url)
    }

    override fun describeContents() = 0

    companion object {
        private const val INVALID_ID = -1L

        /**
         * Sentinel image with id -1, the UNKNOWN type and a blank url.
         */
        fun empty() = VideoSeriesImage(INVALID_ID, VideoImageType.UNKNOWN, "")

        fun from(dto: VideoSeriesImageDto) =
                VideoSeriesImage(dto.id, dto.type, dto.url)

        fun to(model: VideoSeriesImage) =
                VideoSeriesImageDto(model.id, model.type, model.url)

        @JvmField
        val CREATOR: Parcelable.Creator<VideoSeriesImage> = object : Parcelable.Creator<VideoSeriesImage> {
            override fun createFromParcel(source: Parcel): VideoSeriesImage = VideoSeriesImage(source)
            override fun newArray(size: Int): Array<VideoSeriesImage?> = arrayOfNulls(size)
        }
    }
}
