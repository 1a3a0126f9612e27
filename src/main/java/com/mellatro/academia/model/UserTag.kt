/*
 * Holds a user tag as an immutable value that can be passed between Android components through a
 * Parcel and converted to and from its HTTP transfer object. Writing to and reading from a Parcel
 * must use the same field order.
 */
package com.mellatro.academia.model

import android.os.Parcel
import android.os.Parcelable

import com.mellatro.academia.io.http.dto.UserTagDto

data class UserTag(
    val tagId: Long,
    val name: String,
    val displayName: String
) : Parcelable {

    /**
     * Reads a long and then two strings, in the order writeToParcel writes them; changing the
     * order on either side shifts every later field. A null string read from the parcel becomes
     * empty.
     */
    constructor(source: Parcel) : this(
        tagId = source.readLong(),
        name = source.readString() ?: "",
        displayName = source.readString() ?: ""
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeLong(tagId)
        writeString(name)
        writeString(displayName)
    }

    companion object {
        fun from(dto: UserTagDto) = UserTag(tagId = dto.tagId, name = dto.name, displayName = dto.displayName)
        fun to(model: UserTag) = UserTagDto(tagId = model.tagId, name = model.name, displayName = model.displayName)

        @JvmField
        val CREATOR: Parcelable.Creator<UserTag> = object : Parcelable.Creator<UserTag> {
            override fun createFromParcel(source: Parcel): UserTag {
                return UserTag(source)
            }

            override fun newArray(size: Int): Array<UserTag?> {
                return arrayOfNulls(size)
            }

        }
    }
}
