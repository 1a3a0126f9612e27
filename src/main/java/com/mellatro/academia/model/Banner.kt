/*
 * Holds a banner's display data, builds it from BannerDto and writes it back with to(), and passes
 * it between Android components as a Parcelable. writeToParcel and the Parcel constructor must
 * list the fields in the same order, because a Parcel holds no field names. The type travels as
 * its ordinal inside a Parcel but as its name in the DTO.
 */
package com.mellatro.academia.model

import android.os.Parcel
import android.os.Parcelable
import com.mellatro.academia.io.http.dto.BannerDto
import com.mellatro.academia.params.BannerType

data class Banner(
    val discriminator: BannerType,
    val useInternalBrowser: Boolean?,
    val link: String?,
    val backgroundColor: String?,
    val width: Int?,
    val height: Int?,
    val image: String?
) : Parcelable {

    /**
     * Width over height, e.g. 2.0 for 640 by 320. 1 when either size is missing or the height is 0.
     */
    val ratio: Float by lazy {
        // width is turned into a Float first so the division is not integer division: 300 by 200
        // gives 1.5, not 1.
        if (width == null || height == null || height == 0) 1f else width.toFloat() / height
    }

    /**
     * Reads in writeToParcel's order. The type comes back from its ordinal.
     */
    constructor(source: Parcel) : this(
        BannerType.values()[source.readInt()],
        source.readValue(Boolean::class.java.classLoader) as Boolean?,
        source.readString(),
        source.readString(),
        source.readValue(Int::class.java.classLoader) as Int?,
        source.readValue(Int::class.java.classLoader) as Int?,
        source.readString()
    )

    override fun describeContents() = 0

    /**
     * writeValue records a type tag, so the nullable Boolean and Int fields come back as null
     * instead of a default value.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        // The reader indexes BannerType.values() with this number, so both sides must see the same
        // constant order.
        writeInt(discriminator.ordinal)
        writeValue(useInternalBrowser)
        writeString(link)
        writeString(backgroundColor)
        writeValue(width)
        writeValue(height)
        writeString(image)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Banner> = object : Parcelable.Creator<Banner> {
            override fun createFromParcel(source: Parcel): Banner = Banner(source)
            override fun newArray(size: Int): Array<Banner?> = arrayOfNulls(size)
        }

        /**
         * A missing or unknown discriminator becomes UNKNOWN; to() writes the enum name back.
         */
        fun from(dto: BannerDto) = Banner(
            discriminator = BannerType.of(dto.discriminator ?: ""),
            useInternalBrowser = dto.useInternalBrowser,
            link = dto.link,
            backgroundColor = dto.backgroundColor,
            width = dto.width,
            height = dto.height,
            image = dto.image
        )

        /**
         * Not an exact inverse of from(): unknown or missing text that became UNKNOWN is sent back
         * as the name UNKNOWN.
         */
        fun to(model: Banner) = BannerDto(
            discriminator = model.discriminator.name,
            useInternalBrowser = model.useInternalBrowser,
            link = model.link,
            backgroundColor = model.backgroundColor,
            width = model.width,
            height = model.height,
            image = model.image
        )
    }
}
