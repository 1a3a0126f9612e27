/*
 * Pairs a User with their social connection status and converts the pair to and from its HTTP DTO
 * and an Android Parcel. from and to pass each field to the matching converter of
 * NPSocialConnectionStatus or User. writeToParcel and the Parcel constructor nest both fields as
 * Parcelables in the same fixed order.
 */
package com.mellatro.academia.model

import android.os.Parcel
import android.os.Parcelable

import com.mellatro.academia.io.http.dto.NPSelfDto

data class NPSelf(val socialStatus: NPSocialConnectionStatus, val self: User) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<NPSelf> = object : Parcelable.Creator<NPSelf> {
            override fun createFromParcel(source: Parcel): NPSelf {
                return NPSelf(source)
            }

            override fun newArray(size: Int): Array<NPSelf?> {
                return arrayOfNulls(size)
            }
        }

        fun from(dto: NPSelfDto): NPSelf {
            return NPSelf(NPSocialConnectionStatus.from(dto.socialStatus), User.from(dto.self))
        }

        fun to(model: NPSelf): NPSelfDto {
            return NPSelfDto(NPSocialConnectionStatus.to(model.socialStatus), User.to(model.self))
        }
    }

    override fun describeContents(): Int = 0

    /**
     * The Parcel constructor reads the fields back in exactly this order, so reordering either
     * side scrambles the restored object.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeParcelable(socialStatus, flags)
        writeParcelable(self, flags)
    }

    /**
     * If readParcelable yields null, the empty defaults fill the non-null properties, so
     * unparcelling never produces a null status or user.
     */
    constructor(source: Parcel) : this(
            source.readParcelable(NPSocialConnectionStatus::class.java.classLoader)
                    ?: NPSocialConnectionStatus.empty(),
            source.readParcelable(User::class.java.classLoader)
                    ?: User.empty()
    )
}
