/*
 * Holds a push notification's title and message, with an optional uri and thumbnail, and carries
 * it through a Parcel as four nullable strings.
 */
package com.mellatro.academia.model

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable

data class PushNotification(
    val title: String?,
    val message: String?,
    val uri: String? = null,
    val thumbnail: String? = null
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PushNotification> = object : Parcelable.Creator<PushNotification> {
            override fun createFromParcel(source: Parcel): PushNotification = PushNotification(source)
            override fun newArray(size: Int): Array<PushNotification?> = arrayOfNulls(size)
        }
    }

    /**
     * The strings are read back in the same order writeToParcel writes them; since all four are
     * strings, any reordering would not fail but would quietly swap values.
     */
    @SuppressLint("ParcelClassLoader")
    constructor(source: Parcel) : this(
    source.readString(),
    source.readString(),
    source.readString(),
    source.readString()
)

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(title)
        writeString(message)
        writeString(uri)
        writeString(thumbnail)
    }
}
