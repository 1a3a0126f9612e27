/*
 * Pairs a reaction symbol with an image URL, copies it field for field to and from
 * ReactionIconDto, and writes it to a Parcel as two strings.
 */
package com.mellatro.academia.model

import android.os.Parcel
import android.os.Parcelable
import com.mellatro.academia.io.http.dto.ReactionIconDto

data class ReactionIcon(
    val symbol: String?,
    val url: String?
) : Parcelable {

    /**
     * Must read symbol then url, matching the order writeToParcel uses, or the two values swap.
     */
    constructor(source: Parcel) : this(
        source.readString(),
        source.readString()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(symbol)
        writeString(url)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ReactionIcon> = object : Parcelable.Creator<ReactionIcon> {
            override fun createFromParcel(source: Parcel): ReactionIcon = ReactionIcon(source)
            override fun newArray(size: Int): Array<ReactionIcon?> = arrayOfNulls(size)
        }

        /**
         * Both conversions copy values as they are, with no defaults for nulls.
         */
        fun from(dto: ReactionIconDto): ReactionIcon {
            return ReactionIcon(symbol = dto.symbol, url = dto.url)
        }

        fun to(model: ReactionIcon): ReactionIconDto {
            return ReactionIconDto(symbol = model.symbol, url = model.url)
        }
    }
}
