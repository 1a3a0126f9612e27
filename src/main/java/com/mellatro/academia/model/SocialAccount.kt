/*
 * Describes a linked social account by id, type and status, converting it to and from
 * SocialAccountDto and a Parcel. The DTO side names type and status by enum name, while the Parcel
 * side stores their ordinals as boxed ints.
 */
package com.mellatro.academia.model

import android.os.Parcel
import android.os.Parcelable
import com.mellatro.academia.io.http.dto.SocialAccountDto
import com.mellatro.academia.params.SocialAccountStatus
import com.mellatro.academia.params.SocialAccountType

data class SocialAccount(
    val id: Long?,
    val type: SocialAccountType?,
    val status: SocialAccountStatus?
) : Parcelable {

    /**
     * Each field is read with readValue, so a null written by writeToParcel comes back as null and
     * is never passed to of.
     */
    constructor(source: Parcel) : this(
        source.readValue(Long::class.java.classLoader) as Long?,
        (source.readValue(Int::class.java.classLoader) as Int?)?.run { SocialAccountType.of(this) },
        (source.readValue(Int::class.java.classLoader) as Int?)?.run { SocialAccountStatus.of(this) }
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeValue(id)
        dest.writeValue(type?.ordinal)
        dest.writeValue(status?.ordinal)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SocialAccount> =
            object : Parcelable.Creator<SocialAccount> {
                override fun createFromParcel(source: Parcel): SocialAccount = SocialAccount(source)
                override fun newArray(size: Int): Array<SocialAccount?> = arrayOfNulls(size)
            }

        /**
         * A null DTO string is replaced with an empty string before lookup, so of always gets a
         * non-null argument.
         */
        fun from(dto: SocialAccountDto): SocialAccount {
            return SocialAccount(
                id = dto.id,
                type = SocialAccountType.of(dto.type ?: ""),
                status = SocialAccountStatus.of(dto.status ?: "")
            )
        }

        /**
         * A null type or status stays null in the DTO.
         */
        fun to(model: SocialAccount): SocialAccountDto {
            return SocialAccountDto(
                id = model.id,
                type = model.type?.name,
                status = model.status?.name
            )
        }
    }
}
