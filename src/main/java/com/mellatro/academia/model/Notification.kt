/*
 * Carries one notification's icon, message, link, timestamp and read flag, all nullable, and
 * converts it to and from its HTTP DTO and a Parcel. from and to copy the fields by position.
 * writeToParcel and the Parcel constructor must keep the same five-field order.
 */
package com.mellatro.academia.model

import android.os.Parcel
import android.os.Parcelable

import com.mellatro.academia.io.http.dto.NotificationDto

import org.threeten.bp.ZonedDateTime

data class Notification(val icon: String?,
                        val message: String?,
                        val url: String?,
                        val notifiedAt: ZonedDateTime?,
                        val read: Boolean?) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Notification> = object : Parcelable.Creator<Notification> {
            override fun createFromParcel(source: Parcel): Notification {
                return Notification(source)
            }

            override fun newArray(size: Int): Array<Notification?> {
                return arrayOfNulls(size)
            }
        }

        fun from(dto: NotificationDto): Notification {
            return Notification(dto.icon, dto.message, dto.url, dto.notifiedAt, dto.read)
        }

        fun to(model: Notification): NotificationDto {
            return NotificationDto(model.icon, model.message, model.url, model.notifiedAt, model.read)
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(icon)
        dest.writeString(message)
        dest.writeString(url)
        // The ThreeTenBP ZonedDateTime goes through Java serialization; a null timestamp is
        // written and read back as null.
        dest.writeSerializable(notifiedAt)
        // The boxed write keeps an unknown read state (null) apart from false.
        dest.writeValue(read)
    }

    /**
     * Reads mirror writeToParcel: three strings, then the serialized timestamp, then the boxed
     * flag. Any of them may come back null, which the nullable properties accept.
     */
    constructor(source: Parcel) : this(
            source.readString(),
            source.readString(),
            source.readString(),
            source.readSerializable() as ZonedDateTime?,
            source.readValue(Boolean::class.java.classLoader) as Boolean?
    )
}
