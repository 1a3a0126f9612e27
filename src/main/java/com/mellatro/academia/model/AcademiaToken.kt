/*
 * Wraps a nullable token string as a Parcelable model and converts it to and from
 * AcademiaTokenDto.
 */
package com.mellatro.academia.model

import android.os.Parcel
import android.os.Parcelable
import com.mellatro.academia.io.http.dto.AcademiaTokenDto

data class AcademiaToken(
    val token: String?
) : Parcelable {
    /**
     * Reads back the single string written by writeToParcel, so a null token round-trips as null.
     */
    constructor(source: Parcel) : this(
        source.readString()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeString(token)
        }
    }

    override fun describeContents() = 0

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<AcademiaToken> =
            object : Parcelable.Creator<AcademiaToken> {
                override fun createFromParcel(source: Parcel): AcademiaToken =
                    AcademiaToken(source)

                override fun newArray(size: Int): Array<AcademiaToken?> =
                    arrayOfNulls(size)
            }

        /**
         * from and to copy only the token field, so a null token passes through unchanged in
         * either direction.
         */
        fun from(dto: AcademiaTokenDto): AcademiaToken =
            AcademiaToken(token = dto.token)

        fun to(model: AcademiaToken): AcademiaTokenDto =
            AcademiaTokenDto(token = model.token)
    }
}
