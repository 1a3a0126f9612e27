/*
 * Carries a pair of nullable strings, a value and a label, between the network layer and Android
 * components. from and to copy the fields to and from LabelValueDto, and Parcelable lets the pair
 * travel in bundles and intents.
 */
package com.mellatro.academia.model

import android.os.Parcel
import android.os.Parcelable

import com.mellatro.academia.io.http.dto.LabelValueDto

data class LabelValue(
    val value: String?,
    val label: String?
): Parcelable {

    /**
     * Reads the strings in the order writeToParcel writes them, value then label. Changing either
     * side alone would swap the two fields.
     */
    constructor(source: Parcel) : this(
        source.readString(),
        source.readString()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(value)
        dest.writeString(label)
    }

    override fun describeContents() = 0

    companion object {

        /**
         * JvmField exposes CREATOR as a static field, which Android looks up to rebuild the object
         * from a Parcel.
         */
        @JvmField
        val CREATOR = object : Parcelable.Creator<LabelValue> {
            override fun createFromParcel(source: Parcel): LabelValue =
                LabelValue(source)
            override fun newArray(size: Int): Array<LabelValue?> =
                arrayOfNulls(size)
        }

        fun from(dto: LabelValueDto): LabelValue {
            return LabelValue(
                dto.value,
                dto.label
            )
        }

        fun to(model: LabelValue): LabelValueDto {
            return LabelValueDto(
                model.value,
                model.label
            )
        }
    }
}
