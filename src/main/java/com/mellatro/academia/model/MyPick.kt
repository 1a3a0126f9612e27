/*
 * Holds one picked news item that converts to and from MyPickDto and can be passed in a Parcel.
 * empty() builds a sentinel whose id is -1 and whose text fields are all empty strings.
 */
package com.mellatro.academia.model

import android.os.Parcel
import android.os.Parcelable
import com.mellatro.academia.io.http.dto.MyPickDto

data class MyPick(
        val id: Long,
        val url: String,
        val title: String,
        val summary: String,
        val comment: String
) : Parcelable {

    private val isEmpty: Boolean by lazy { id == INVALID_ID }

    /**
     * Reads in the same order writeToParcel writes; any string that comes back null becomes an
     * empty string, so the fields stay non-null.
     */
    constructor(parcel: Parcel) : this(
            parcel.readLong(),
            parcel.readString().orEmpty(),
            parcel.readString().orEmpty(),
            parcel.readString().orEmpty(),
            parcel.readString().orEmpty(),
    )

    companion object {
        private const val INVALID_ID = -1L

        fun empty() = MyPick(INVALID_ID, "", "", "", "")

        // The DTO's news field becomes the id; a null title, summary or comment becomes an empty
        // string, while url is taken as it is.
        fun from(dto: MyPickDto) = MyPick(
                dto.news,
                dto.url,
                dto.title.orEmpty(),
                dto.summary.orEmpty(),
                dto.comment.orEmpty(),
        )

        // Passes the id back in the DTO's first position, the one from() reads as news.
        fun to(model: MyPick) = MyPickDto(
                model.id,
                model.url,
                model.title,
                model.summary,
                model.comment
        )

        @JvmField
        val CREATOR = object : Parcelable.Creator<MyPick> {
            override fun createFromParcel(parcel: Parcel): MyPick {
                return MyPick(parcel)
            }

            override fun newArray(size: Int): Array<MyPick?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeString(url)
        parcel.writeString(title)
        parcel.writeString(summary)
        parcel.writeString(comment)
    }

    override fun describeContents(): Int = 0
}
