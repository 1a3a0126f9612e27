/*
 * Holds a type string plus token and tokenSecret, copied field for field to and from
 * SocialAccountRequestDto and written to a Parcel as three nullable strings.
 */
package com.mellatro.academia.model

import android.os.Parcel
import android.os.Parcelable
import com.mellatro.academia.io.http.dto.SocialAccountRequestDto

data class SocialAccountRequest(
    val type: String?,
    val token: String?,
    val tokenSecret: String?
) : Parcelable {

    /**
     * Reads type, token and tokenSecret in that order, which must match writeToParcel; because all
     * three are strings, a mismatch would not fail but would swap values.
     */
    constructor(source: Parcel) : this(
        source.readString(),
        source.readString(),
        source.readString()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(type)
        writeString(token)
        writeString(tokenSecret)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SocialAccountRequest> =
            object : Parcelable.Creator<SocialAccountRequest> {
                // Hands the Parcel to the secondary constructor, which does the reading.
                override fun createFromParcel(source: Parcel): SocialAccountRequest =
                    SocialAccountRequest(source)

                override fun newArray(size: Int): Array<SocialAccountRequest?> =
                    arrayOfNulls(size)
            }

        /**
         * Neither conversion checks or changes values, so nulls pass straight through.
         */
        fun from(dto: SocialAccountRequestDto): SocialAccountRequest {
            return SocialAccountRequest(
                type = dto.type,
                token = dto.token,
                tokenSecret = dto.tokenSecret
            )
        }

        fun to(model: SocialAccountRequest): SocialAccountRequestDto {
            return SocialAccountRequestDto(
                type = model.type,
                token = model.token,
                tokenSecret = model.tokenSecret
            )
        }
    }
}
