/*
 * Holds the outcome of a social sign-in, with username, token, snsUsername and a newAccount flag.
 * It converts to and from SocialSignInDto field by field and writes itself to an Android Parcel.
 */
package com.mellatro.academia.model

import android.os.Parcel
import android.os.Parcelable
import com.mellatro.academia.io.http.dto.SocialSignInDto

data class SocialSignIn(
    val username: String,
    val token: String,
    val snsUsername: String,
    val newAccount: Boolean
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SocialSignIn> =
            object : Parcelable.Creator<SocialSignIn> {
                override fun createFromParcel(source: Parcel) = SocialSignIn(source)
                override fun newArray(size: Int) = arrayOfNulls<SocialSignIn>(size)
            }

        fun from(dto: SocialSignInDto) =
            SocialSignIn(dto.username, dto.token, dto.snsUsername, dto.newAccount)

        fun to(model: SocialSignIn) =
            SocialSignInDto(model.username, model.token, model.snsUsername, model.newAccount)
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. A string that reads back as
     * null becomes an empty string.
     */
    constructor(source: Parcel) : this(
        source.readString() ?: "",
        source.readString() ?: "",
        source.readString() ?: "",
        source.readValue(Boolean::class.java.classLoader) as Boolean
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(username)
        writeString(token)
        writeString(snsUsername)
        // The flag is written boxed with writeValue, so the Parcel constructor must read it with
        // readValue and cast it to Boolean.
        writeValue(newAccount)
    }
}
