/*
 * Wraps a count of unread notifications and converts it to and from its HTTP DTO and a Parcel,
 * where it travels as a single int.
 */
package com.mellatro.academia.model

import android.os.Parcel
import android.os.Parcelable

import com.mellatro.academia.io.http.dto.NotificationStatusDto

/**
 * This is a plain class rather than a data class, so equals and toString stay the default
 * identity-based ones.
 */
class NotificationStatus(val unreadCount: Int) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<NotificationStatus> = object : Parcelable.Creator<NotificationStatus> {
            override fun createFromParcel(source: Parcel): NotificationStatus {
                return NotificationStatus(source)
            }

            override fun newArray(size: Int): Array<NotificationStatus?> {
                return arrayOfNulls(size)
            }
        }

        fun from(dto: NotificationStatusDto): NotificationStatus {
            return NotificationStatus(dto.unreadCount)
        }

        fun to(model: NotificationStatus): NotificationStatusDto {
            return NotificationStatusDto(model.unreadCount)
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(unreadCount)
    }

    /**
     * Reads the one int that writeToParcel wrote. No range is enforced, so any Int, negative
     * included, round-trips unchanged.
     */
    constructor(source: Parcel) : this(source.readInt())
}
