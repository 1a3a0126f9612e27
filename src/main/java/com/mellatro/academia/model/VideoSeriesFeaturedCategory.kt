/*
 * Represents a featured category that groups video series, and converts it to and from its DTO and
 * across Parcels. The scalar fields are copied directly and the list is converted element by
 * element, with each VideoSeries going through its own from, to or CREATOR, so any change there
 * flows into this class. Reading and writing must keep the order id, title, description, list.
 */
package com.mellatro.academia.model

import android.os.Parcel
import android.os.Parcelable
import com.mellatro.academia.io.http.dto.VideoSeriesFeaturedCategoryDto

data class VideoSeriesFeaturedCategory(
        val id: Long,
        val title: String,
        val description: String,
        val videoSeries: List<VideoSeries>
) : Parcelable {
    /**
     * A null typed list from the parcel becomes an empty list, so the non-null videoSeries
     * property always gets a value.
     */
    constructor(source: Parcel) : this(
            source.readLong(),
            source.readString() ?: "",
            source.readString() ?: "",
            source.createTypedArrayList(VideoSeries.CREATOR) ?: emptyList()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeLong(id)
        writeString(title)
        writeString(description)
        writeTypedList(videoSeries)
    }

    override fun describeContents() = 0

    companion object {
        private const val INVALID_ID = -1L

        /**
         * Placeholder category with id -1, blank text and no series.
         */
        fun empty() = VideoSeriesFeaturedCategory(INVALID_ID, "", "", emptyList())

        fun from(dto: VideoSeriesFeaturedCategoryDto) =
                VideoSeriesFeaturedCategory(
                        dto.id,
                        dto.title,
                        dto.description,
                        dto.videoSeries.map { VideoSeries.from(it) }
                )

        fun to(model: VideoSeriesFeaturedCategory) =
                VideoSeriesFeaturedCategoryDto(
                        model.id,
                        model.title,
                        model.description,
                        model.videoSeries.map { VideoSeries.to(it) }
                )

        @JvmField
        val CREATOR: Parcelable.Creator<VideoSeriesFeaturedCategory> = object : Parcelable.Creator<VideoSeriesFeaturedCategory> {
            override fun createFromParcel(source: Parcel): VideoSeriesFeaturedCategory = VideoSeriesFeaturedCategory(source)
            override fun newArray(size: Int): Array<VideoSeriesFeaturedCategory?> = arrayOfNulls(size)
        }
    }
}
