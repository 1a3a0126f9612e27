/*
 * Carries a video's download settings, title, image URL, URI and series id between Android
 * components as a Parcelable. writeToParcel writes the fields in a fixed order, and CREATOR
 * rebuilds instances through the Parcel constructor, which reads them back in that same order.
 */
package com.mellatro.academia.model

import android.os.Parcel
import android.os.Parcelable

data class DownloadVideoParam(val settingType: Int = 0, val title: String?, val imageUrl: String?, val uri: String, val seriesId: Long) : Parcelable {
    val isEmpty by lazy { settingType == -1 }

    /**
     * Field order must mirror writeToParcel. A null URI read from the parcel becomes an empty
     * string, since uri is non-null.
     */
    constructor(source: Parcel) : this(source.readValue(Int::class.java.classLoader) as Int, source.readString(), source.readString(), source.readString() ?: "", source.readLong())

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        // writeValue pairs with the readValue cast to Int in the Parcel constructor.
        writeValue(settingType)
        writeString(title)
        writeString(imageUrl)
        writeString(uri)
        writeLong(seriesId)
    }

    companion object {
        const val INVALID_ID = -1
        @JvmField
        val CREATOR: Parcelable.Creator<DownloadVideoParam> = object : Parcelable.Creator<DownloadVideoParam> {
            override fun createFromParcel(source: Parcel): DownloadVideoParam = DownloadVideoParam(source)
            override fun newArray(size: Int): Array<DownloadVideoParam?> = arrayOfNulls(size)
        }
        fun empty() = DownloadVideoParam(settingType = 0, title = "", imageUrl = "", uri = "", seriesId = 0)
    }

}
