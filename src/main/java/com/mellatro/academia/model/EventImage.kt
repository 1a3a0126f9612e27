/*
 * Holds an event image's id, type and url, mapped from and to its HTTP DTO and made Parcelable.
 * The type travels in two forms: the DTO carries the enum name as text, while the Parcel carries
 * the enum ordinal as a nullable Int. Each direction relies on a matching EventImageType.of
 * overload.
 */
package com.mellatro.academia.model

import android.os.Parcel
import android.os.Parcelable
import com.mellatro.academia.io.http.dto.EventImageDto
import com.mellatro.academia.params.EventImageType

data class EventImage(
    val id: Long?,
    val type: EventImageType?,
    val url: String?
) : Parcelable {

    constructor(source: Parcel) : this(
        source.readValue(Long::class.java.classLoader) as Long?,
        (source.readValue(Int::class.java.classLoader) as Int?)?.let { EventImageType.of(it) },
        source.readString()
    )

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeValue(id)
            writeValue(type?.ordinal)
            writeString(url)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<EventImage> = object : Parcelable.Creator<EventImage> {
            override fun createFromParcel(source: Parcel): EventImage = EventImage(source)
            override fun newArray(size: Int): Array<EventImage?> = arrayOfNulls(size)
        }

        fun from(dto: EventImageDto): EventImage {
            return EventImage(
                id = dto.id,
                type = EventImageType.of(dto.type ?: ""),
                url = dto.url
            )
        }

        fun to(model: EventImage): EventImageDto {
            return EventImageDto(
                id = model.id,
                type = model.type?.name,
                url = model.url
            )
        }
    }
}
