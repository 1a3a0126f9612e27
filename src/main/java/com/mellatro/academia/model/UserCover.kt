/*
 * Wraps a cover image URL that may be null, for Parcel transfer and conversion to and from
 * CoverDto.
 */
package com.mellatro.academia.model

import android.os.Parcel
import android.os.Parcelable
import com.mellatro.academia.io.http.dto.CoverDto

data class UserCover(
    val url: String?
) : Parcelable {

    /**
     * readString gives null for a string written as null, so a missing url comes back as missing.
     */
    constructor(source: Parcel) : this(source.readString())

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(url)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UserCover> = object : Parcelable.Creator<UserCover> {
            override fun createFromParcel(source: Parcel): UserCover = UserCover(source)
            override fun newArray(size: Int): Array<UserCover?> = arrayOfNulls(size)
        }

        /**
         * from and to carry url unchanged in each direction, so a round trip keeps the same value.
         */
        fun from(dto: CoverDto) = UserCover(url = dto.url)

        fun to(model: UserCover) = CoverDto(url = model.url)
    }
}
