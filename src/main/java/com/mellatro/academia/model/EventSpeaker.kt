/*
 * Describes an event speaker as an id, the speaking User and an order value, mapped from and to
 * the HTTP DTO and Parcelable. The nested User is handed to User's own parceling and DTO mapping,
 * while the two scalars use writeValue so that nulls survive.
 */
package com.mellatro.academia.model

import android.os.Parcel
import android.os.Parcelable
import com.mellatro.academia.io.http.dto.EventSpeakerDto

data class EventSpeaker(
    val id: Long?,
    val user: User?,
    val order: Int?
) : Parcelable {

    constructor(source: Parcel) : this(
        source.readValue(Long::class.java.classLoader) as Long?,
        source.readParcelable<User>(User::class.java.classLoader),
        source.readValue(Int::class.java.classLoader) as Int?
    )

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeValue(id)
            writeParcelable(user, flags)
            writeValue(order)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<EventSpeaker> = object : Parcelable.Creator<EventSpeaker> {
            override fun createFromParcel(source: Parcel): EventSpeaker = EventSpeaker(source)
            override fun newArray(size: Int): Array<EventSpeaker?> = arrayOfNulls(size)
        }

        fun from(dto: EventSpeakerDto): EventSpeaker {
            return EventSpeaker(
                id = dto.id,
                user = dto.user?.let { User.from(dto = it) },
                order = dto.order
            )
        }

        fun to(model: EventSpeaker): EventSpeakerDto {
            return EventSpeakerDto(
                id = model.id,
                user = model.user?.let { User.to(model = it) },
                order = model.order
            )
        }
    }
}
