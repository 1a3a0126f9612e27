/*
 * Pairs a URL with a RelType relation and parcels both, storing the relation as its ordinal.
 * isValid reports whether both parts are present.
 */
package com.mellatro.academia.model

import android.os.Parcel
import android.os.Parcelable

import com.mellatro.academia.params.RelType

data class Link(
    val url: String?,
    val rel: RelType?
): Parcelable {

    /**
     * The relation is read back as the Int ordinal that writeToParcel stored and passed to
     * RelType.of. A null written in its place stays null, and RelType.of is not called.
     */
    constructor(source: Parcel) : this(
        source.readString(),
        (source.readValue(Int::class.java.classLoader) as Int?)?.let { RelType.of(it) }
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(url)
        dest.writeValue(rel?.ordinal)
    }

    override fun describeContents() = 0

    fun isValid() = url != null && rel != null

    companion object {

        @JvmField
        val CREATOR = object : Parcelable.Creator<Link> {
            override fun createFromParcel(source: Parcel): Link =
                Link(source)
            override fun newArray(size: Int): Array<Link?> =
                arrayOfNulls(size)
        }
    }
}
