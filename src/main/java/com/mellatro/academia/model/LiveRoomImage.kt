/*
 * Holds one live room image (id, type, url) that converts to and from LiveRoomImageDto and can be
 * passed in a Parcel. The DTO keeps the type as its name string, while the Parcel keeps its
 * ordinal, so each path looks the type up again through LiveRoomImageType.of.
 */
package com.mellatro.academia.model

import android.os.Parcel
import android.os.Parcelable
import com.mellatro.academia.io.http.dto.LiveRoomImageDto
import com.mellatro.academia.params.LiveRoomImageType

data class LiveRoomImage(
    val id: Long?,
    val type: LiveRoomImageType?,
    val url: String?
) : Parcelable {
    companion object {
        /**
         * A null DTO type becomes an empty string before the lookup.
         */
        fun from(dto: LiveRoomImageDto) = LiveRoomImage(
            dto.id,
            LiveRoomImageType.of(dto.type.orEmpty()),
            dto.url
        )

        fun to(model: LiveRoomImage) = LiveRoomImageDto(
            model.id,
            model.type?.name,
            model.url
        )

        @JvmField
        val CREATOR = object : Parcelable.Creator<LiveRoomImage> {
            override fun createFromParcel(parcel: Parcel): LiveRoomImage {
                return LiveRoomImage(parcel)
            }

            override fun newArray(size: Int): Array<LiveRoomImage?> {
                return arrayOfNulls(size)
            }
        }
    }

    // The type is parcelled as its ordinal
    constructor(parcel: Parcel) : this(
        parcel.readValue(Long::class.java.classLoader) as Long?,
        (parcel.readValue(Int::class.java.classLoader) as Int?)?.let { LiveRoomImageType.of(it) },
        parcel.readString()
    )

    /**
     * Writes the fields in the exact order the Parcel constructor reads them; writeValue lets a
     * null id or type be read back as null.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(id)
        parcel.writeValue(type?.ordinal)
        parcel.writeString(url)
    }

    override fun describeContents(): Int {
        return 0
    }
}
