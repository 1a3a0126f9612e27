/*
 * Pairs a connection id with an optional User, built from UserConnectionDto and passed on as a
 * Parcelable. The Parcel constructor reads in the same order that writeToParcel writes.
 */
package com.mellatro.academia.model

import android.os.Parcel
import android.os.Parcelable
import com.mellatro.academia.io.http.dto.UserConnectionDto

data class UserConnection(
    val id: Long?,
    val user: User?
) : Parcelable {

    /**
     * readValue lets a null id come back as null; the User is rebuilt through its own CREATOR with
     * User's class loader.
     */
    constructor(source: Parcel) : this(
        source.readValue(Long::class.java.classLoader) as Long?,
        source.readParcelable<User>(User::class.java.classLoader)
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeValue(id)
        dest.writeParcelable(user, flags)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UserConnection> = object : Parcelable.Creator<UserConnection> {
            override fun createFromParcel(source: Parcel): UserConnection = UserConnection(source)
            override fun newArray(size: Int): Array<UserConnection?> = arrayOfNulls(size)
        }

        /**
         * User.from runs only when the DTO has a user; otherwise user stays null.
         */
        fun from(dto: UserConnectionDto) = UserConnection(
            id = dto.id,
            user = dto.user?.let { User.from(it) }
        )
    }
}
