/*
 * Holds a Long news value, success flags for Twitter, Facebook and LinkedIn, an encourage message
 * and an optional share URL. It converts to and from its HTTP DTO and a Parcel. Booleans are
 * parcelled as ints, and the strings are read back in the order they were written.
 */
package com.mellatro.academia.model

import android.os.Parcel
import android.os.Parcelable

import com.mellatro.academia.io.http.dto.PickResultDto

/**
 * urlForShare defaults to null, so callers may omit it; every other field is required and
 * non-null.
 */
data class PickResult(val news: Long,
                              val twitterSuccess: Boolean,
                              val facebookSuccess: Boolean,
                              val linkedInSuccess: Boolean,
                              val encourage: String,
                              val urlForShare: String? = null) : Parcelable {

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PickResult> = object : Parcelable.Creator<PickResult> {
            override fun createFromParcel(source: Parcel): PickResult = PickResult(source)
            override fun newArray(size: Int): Array<PickResult?> = arrayOfNulls(size)
        }

        /**
         * This is a field-for-field copy in constructor order, so adding a field means updating
         * both from and to.
         */
        fun from(dto: PickResultDto): PickResult {
            return PickResult(
                    dto.news,
                    dto.twitterSuccess,
                    dto.facebookSuccess,
                    dto.linkedInSuccess,
                    dto.encourage,
                    dto.urlForShare)
        }

        fun to(model: PickResult): PickResultDto {
            return PickResultDto(
                    model.news,
                    model.twitterSuccess,
                    model.facebookSuccess,
                    model.linkedInSuccess,
                    model.encourage,
                    model.urlForShare)
        }
    }

    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeLong(news)
            // True is written as 1 and false as 0; the constructor treats only 1 as true, so a
            // stray 2 would read back as false.
            writeInt(if (twitterSuccess) 1 else 0)
            writeInt(if (facebookSuccess) 1 else 0)
            writeInt(if (linkedInSuccess) 1 else 0)
            writeString(encourage)
            writeString(urlForShare)
        }
    }

    /**
     * Reads in write order: a long, three ints, then two strings. A null encourage becomes an
     * empty string to keep the property non-null, while urlForShare stays nullable.
     */
    constructor(source: Parcel) : this(
            source.readLong(),
            1 == source.readInt(),
            1 == source.readInt(),
            1 == source.readInt(),
            source.readString() ?: "",
            source.readString()
    )
}
