/*
 * Pairs an image type with its URL, converts between the string-typed ProfessorImageDto and this
 * enum-typed model, and parcels the type as its ordinal followed by the URL.
 */
package com.mellatro.academia.model

import android.os.Parcel
import android.os.Parcelable
import com.mellatro.academia.io.http.dto.ProfessorImageDto
import com.mellatro.academia.params.ProfessorImageType

data class ProfessorImage(
    val type: ProfessorImageType,
    val url: String,
) : Parcelable {

    /**
     * Reads in the same order writeToParcel writes; a null URL string becomes empty.
     */
    constructor(source: Parcel) : this(
        ProfessorImageType.values()[source.readInt()],
        source.readString() ?: ""
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The ordinal ties parcelled data to the declaration order of ProfessorImageType; for
        // example, the first constant is written as 0 and read back through values()[0].
        dest.writeInt(type.ordinal)
        dest.writeString(url)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ProfessorImage> = object : Parcelable.Creator<ProfessorImage> {
            override fun createFromParcel(source: Parcel): ProfessorImage = ProfessorImage(source)
            override fun newArray(size: Int): Array<ProfessorImage?> = arrayOfNulls(size)
        }

        fun from(dto: ProfessorImageDto): ProfessorImage {
            return ProfessorImage(
                type = ProfessorImageType.of(dto.type),
                url = dto.url
            )
        }
        /**
         * to sends the constant's name as the DTO's type string.
         */
        fun to(model: ProfessorImage): ProfessorImageDto {
            return ProfessorImageDto(
                type = model.type.name,
                url = model.url
            )
        }
    }
}
