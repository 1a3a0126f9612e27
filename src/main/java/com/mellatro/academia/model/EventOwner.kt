/*
 * Pairs an event owner's id with a nested User, mapped to and from the HTTP DTO and Parcelable for
 * passing between Android components.
 */
package com.mellatro.academia.model

import android.os.Parcel
import android.os.Parcelable
import com.mellatro.academia.io.http.dto.EventOwnerDto

data class EventOwner(
    val id: Long?,
    val user: User?
) : Parcelable {

    constructor(source: Parcel) : this(
        source.readValue(Long::class.java.classLoader) as Long?,
        source.readParcelable<User>(User::class.java.classLoader)
    )

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeValue(id)
            writeParcelable(user, flags)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<EventOwner> = object : Parcelable.Creator<EventOwner> {
            override fun createFromParcel(source: Parcel): EventOwner = EventOwner(source)
            override fun newArray(size: Int): Array<EventOwner?> = arrayOfNulls(size)
        }

        fun from(dto: EventOwnerDto): EventOwner {
            return EventOwner(
                id = dto.id,
                user = dto.user?.let { User.from(dto = it) }
            )
        }

        fun to(model: EventOwner): EventOwnerDto {
            return EventOwnerDto(
                id = model.id,
                user = model.user?.let { User.to(model = it) }
            )
        }
    }
}
