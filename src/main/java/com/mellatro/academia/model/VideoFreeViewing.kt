/*
 * Holds a video's free-viewing window as three longs (id, begin, duration) and maps it field by
 * field to and from VideoFreeViewingDto. CREATOR hands each Parcel to the secondary constructor,
 * which reads the three longs in the order writeToParcel writes them. empty() builds a placeholder
 * instance that isEmpty() recognises.
 */
package com.mellatro.academia.model

import android.os.Parcel
import android.os.Parcelable

import com.mellatro.academia.io.http.dto.VideoFreeViewingDto

data class VideoFreeViewing(
        val id: Long,
        val begin: Long,
        val duration: Long) : Parcelable {

    /**
     * True only for the placeholder built by empty(), whose id is -1.
     */
    fun isEmpty(): Boolean = id == INVALID_ID

    companion object {
        /**
         * Any instance whose id is -1 counts as empty, including one mapped from a DTO.
         */
        private const val INVALID_ID = -1L

        fun from(dto: VideoFreeViewingDto) =
                VideoFreeViewing(id = dto.id, begin = dto.begin, duration = dto.duration)

        fun to(model: VideoFreeViewing) =
                VideoFreeViewingDto(id = model.id, begin = model.begin, duration = model.duration)

        fun empty() = VideoFreeViewing(id = INVALID_ID, begin = 0, duration = 0)

        @JvmField
        val CREATOR: Parcelable.Creator<VideoFreeViewing> = object : Parcelable.Creator<VideoFreeViewing> {
            override fun createFromParcel(source: Parcel): VideoFreeViewing {
                return VideoFreeViewing(source)
            }

            override fun newArray(size: Int): Array<VideoFreeViewing?> {
                return arrayOfNulls(size)
            }

        }
    }

    constructor(source: Parcel) : this(
            id = source.readLong(),
            begin = source.readLong(),
            duration = source.readLong())

    override fun describeContents() = 0

    /**
     * The order id, begin, duration must match the Parcel constructor.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeLong(id)
        writeLong(begin)
        writeLong(duration)
    }
}
