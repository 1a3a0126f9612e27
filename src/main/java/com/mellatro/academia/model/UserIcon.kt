/*
 * Wraps a nullable icon URL so it can travel in a Parcel and convert to and from UserIconDto.
 */
package com.mellatro.academia.model

import android.os.Parcel
import android.os.Parcelable
import com.mellatro.academia.io.http.dto.UserIconDto

data class UserIcon(
    val url: String?
) : Parcelable {

    /**
     * A url written as null reads back as null, because writeString and readString keep null.
     */
    constructor(source: Parcel) : this(source.readString())

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(url)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UserIcon> = object : Parcelable.Creator<UserIcon> {
            override fun createFromParcel(source: Parcel): UserIcon = UserIcon(source)
            override fun newArray(size: Int): Array<UserIcon?> = arrayOfNulls(size)
        }

        /**
         * Both converters copy only url, so going from the DTO to the model and back changes
         * nothing.
         */
        fun from(dto: UserIconDto) = UserIcon(url = dto.url)

        fun to(model: UserIcon) = UserIconDto(url = model.url)
    }
}
