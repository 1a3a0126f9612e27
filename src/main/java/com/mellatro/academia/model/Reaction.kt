/*
 * Holds one reaction's symbol, count and whether the user reacted, converts it to and from
 * ReactionDto, and flattens it into a Parcel. inc and dec return new copies instead of changing
 * this one, so callers must swap the old value for the result.
 */
package com.mellatro.academia.model

import android.os.Parcel
import android.os.Parcelable
import com.mellatro.academia.io.http.dto.ReactionDto

data class Reaction(
    val symbol: String?,
    val count: Int?,
    val reacted: Boolean?
) : Parcelable {

    /**
     * Reads fields in the same order writeToParcel writes them; readValue brings back a null Int
     * or Boolean as null.
     */
    constructor(source: Parcel) : this(
        source.readString(),
        source.readValue(Int::class.java.classLoader) as Int?,
        source.readValue(Boolean::class.java.classLoader) as Boolean?
    )

    /**
     * A null count stays null while reacted still becomes true; a count of 3 gives 4.
     */
    fun inc(): Reaction {
        return Reaction(
            symbol = symbol,
            count = count?.plus(1),
            reacted = true
        )
    }

    /**
     * Sets reacted to false and lowers count with no floor, so 0 becomes -1.
     */
    fun dec(): Reaction {
        return Reaction(
            symbol = symbol,
            count = count?.minus(1),
            reacted = false
        )
    }

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(symbol)
        writeValue(count)
        writeValue(reacted)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Reaction> = object : Parcelable.Creator<Reaction> {
            override fun createFromParcel(source: Parcel): Reaction = Reaction(source)
            override fun newArray(size: Int): Array<Reaction?> = arrayOfNulls(size)
        }

        fun from(dto: ReactionDto): Reaction {
            return Reaction(
                symbol = dto.symbol,
                count = dto.count,
                reacted = dto.reacted
            )
        }

        fun to(model: Reaction): ReactionDto {
            return ReactionDto(
                symbol = model.symbol,
                count = model.count,
                reacted = model.reacted
            )
        }
    }
}
