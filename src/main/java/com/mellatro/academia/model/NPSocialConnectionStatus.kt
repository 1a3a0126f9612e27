/*
 * Records whether Twitter, Facebook and LinkedIn are connected, each flag nullable, and maps it to
 * and from its HTTP DTO and a Parcel. The DTO converters copy the three flags one to one. The
 * Parcel pair writes and reads them as boxed values in Twitter, Facebook, LinkedIn order.
 */
package com.mellatro.academia.model

import android.os.Parcel
import android.os.Parcelable

import com.mellatro.academia.io.http.dto.NPSocialConnectionStatusDto

data class NPSocialConnectionStatus(val hasTwitter: Boolean?,
                                    val hasFacebook: Boolean?,
                                    val hasLinkedIn: Boolean?) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<NPSocialConnectionStatus> = object : Parcelable.Creator<NPSocialConnectionStatus> {
            override fun createFromParcel(source: Parcel): NPSocialConnectionStatus {
                return NPSocialConnectionStatus(source)
            }

            override fun newArray(size: Int): Array<NPSocialConnectionStatus?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Defaults to all false rather than null; NPSelf falls back to it when its parcelled
         * status comes back null.
         */
        fun empty(): NPSocialConnectionStatus {
            return NPSocialConnectionStatus(false, false, false)
        }

        fun from(dto: NPSocialConnectionStatusDto): NPSocialConnectionStatus {
            return NPSocialConnectionStatus(dto.hasTwitter,
                    dto.hasFacebook,
                    dto.hasLinkedIn)
        }

        fun to(model: NPSocialConnectionStatus): NPSocialConnectionStatusDto {
            return NPSocialConnectionStatusDto(model.hasTwitter,
                    model.hasFacebook,
                    model.hasLinkedIn)
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        // writeValue tags each entry with its type, so a null flag is kept distinct from false,
        // which writeInt could not do.
        writeValue(hasTwitter)
        writeValue(hasFacebook)
        writeValue(hasLinkedIn)
    }

    /**
     * Each readValue must match one writeValue in the same order; a flag written as null comes
     * back as null, which the Boolean? cast accepts.
     */
    constructor(source: Parcel) : this(
            source.readValue(Boolean::class.java.classLoader) as Boolean?,
            source.readValue(Boolean::class.java.classLoader) as Boolean?,
            source.readValue(Boolean::class.java.classLoader) as Boolean?
    )
}
