/*
 * Pairs a social account type with its URL, copies both fields to and from
 * ProfessorSocialAccountDto, and parcels the type as its ordinal followed by the URL.
 */
package com.mellatro.academia.model

import android.os.Parcel
import android.os.Parcelable
import com.mellatro.academia.io.http.dto.ProfessorSocialAccountDto
import com.mellatro.academia.params.SocialAccountType

data class ProfessorSocialAccount(
    val type: SocialAccountType,
    val url: String,
) : Parcelable {

    /**
     * Reads the ordinal and then the URL, matching writeToParcel; a null URL becomes empty.
     */
    constructor(source: Parcel) : this(
        SocialAccountType.values()[source.readInt()],
        source.readString() ?: ""
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Decoding indexes SocialAccountType.values() by this ordinal, so writing and reading
        // depend on the same constant order.
        dest.writeInt(type.ordinal)
        dest.writeString(url)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ProfessorSocialAccount> = object : Parcelable.Creator<ProfessorSocialAccount> {
            override fun createFromParcel(source: Parcel): ProfessorSocialAccount = ProfessorSocialAccount(source)
            override fun newArray(size: Int): Array<ProfessorSocialAccount?> = arrayOfNulls(size)
        }

        /**
         * The DTO already carries a SocialAccountType, so no conversion is needed in either
         * direction.
         */
        fun from(dto: ProfessorSocialAccountDto) = ProfessorSocialAccount(
            type = dto.type,
            url = dto.url
        )
        fun to(model: ProfessorSocialAccount) = ProfessorSocialAccountDto(
            type = model.type,
            url = model.url
        )
    }
}
