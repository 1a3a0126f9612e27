/*
 * Holds a video image's id, type and URL, and converts it to and from VideoImageDto and through a
 * Parcel. The DTO stores the type by its enum name, which VideoImageType.of turns back into the
 * enum. The Parcel stores the type's ordinal, so a Parcel round trip depends on the enum constants
 * keeping the same order on both ends.
 */
package com.mellatro.academia.model

import android.os.Parcel
import android.os.Parcelable

import com.mellatro.academia.io.http.dto.VideoImageDto
import com.mellatro.academia.params.VideoImageType

data class VideoImage(
        val id: Long,
        val type: VideoImageType,
        val url: String) : Parcelable {

    /**
     * This flag is private and is computed once, on first access. It is true when id equals the
     * placeholder id set by empty().
     */
    private val isEmpty: Boolean by lazy { id == INVALID_ID }

    companion object {
        private const val INVALID_ID = -1L

        fun from(dto: VideoImageDto) = VideoImage(id = dto.id, type = VideoImageType.of(dto.type), url = dto.url)
        fun to(model: VideoImage) = VideoImageDto(id = model.id, type = model.type.name, url = model.url)
        fun empty() = VideoImage(id = INVALID_ID, type = VideoImageType.UNKNOWN, url = "")

        @JvmField
        val CREATOR: Parcelable.Creator<VideoImage> = object : Parcelable.Creator<VideoImage> {
            override fun createFromParcel(source: Parcel): VideoImage {
                return VideoImage(source)
            }

            override fun newArray(size: Int): Array<VideoImage?> {
                return arrayOfNulls(size)
            }

        }
    }

    /**
     * Uses the ordinal written by writeToParcel as an index into values(). An ordinal outside the
     * enum's range throws ArrayIndexOutOfBoundsException.
     */
    constructor(source: Parcel) : this(
            id = source.readLong(),
            type = VideoImageType.values()[source.readInt()],
            url = source.readString() ?: "")

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeLong(id)
        writeInt(type.ordinal)
        writeString(url)
    }
}
