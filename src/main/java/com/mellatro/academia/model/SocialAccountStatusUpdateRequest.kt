/*
 * Wraps a single status string for a status update, converting it to and from
 * SocialAccountStatusUpdateRequestDto and writing it to a Parcel.
 */
package com.mellatro.academia.model

import android.os.Parcel
import android.os.Parcelable
import com.mellatro.academia.io.http.dto.SocialAccountStatusUpdateRequestDto

data class SocialAccountStatusUpdateRequest(
    val status: String?
) : Parcelable {

    /**
     * Reads the one string that writeToParcel writes; a null status survives the round trip
     * because readString and writeString both allow null.
     */
    constructor(source: Parcel) : this(
        source.readString()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(status)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SocialAccountStatusUpdateRequest> =
            object : Parcelable.Creator<SocialAccountStatusUpdateRequest> {
                override fun createFromParcel(source: Parcel): SocialAccountStatusUpdateRequest =
                    SocialAccountStatusUpdateRequest(source)

                override fun newArray(size: Int): Array<SocialAccountStatusUpdateRequest?> =
                    arrayOfNulls(size)
            }

        /**
         * The status stays a plain string here, unlike SocialAccount, which maps it to an enum.
         */
        fun from(dto: SocialAccountStatusUpdateRequestDto): SocialAccountStatusUpdateRequest {
            return SocialAccountStatusUpdateRequest(status = dto.status)
        }

        fun to(model: SocialAccountStatusUpdateRequest): SocialAccountStatusUpdateRequestDto {
            return SocialAccountStatusUpdateRequestDto(status = model.status)
        }
    }
}
