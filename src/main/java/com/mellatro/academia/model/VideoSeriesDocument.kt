/*
 * Holds one document attached to a video series and moves it between the HTTP DTO, through from
 * and to, and Android Parcels, through the Parcel constructor and writeToParcel. The parcel layout
 * is id, title, mimeType, url, and reading and writing must both keep that exact order.
 */
package com.mellatro.academia.model

import android.os.Parcel
import android.os.Parcelable
import com.mellatro.academia.io.http.dto.VideoSeriesDocumentDto

data class VideoSeriesDocument(
        val id: Long,
        val title: String,
        val mimeType: String,
        val url: String
) : Parcelable {
    /**
     * True only for the sentinel id -1 that empty() assigns.
     */
    private val isEmpty: Boolean by lazy {
        id == INVALID_ID
    }

    /**
     * Reads the fields in the order writeToParcel writes them, and a null string read back becomes
     * empty text.
     */
    constructor(source: Parcel) : this(
            source.readLong(),
            source.readString() ?: "",
            source.readString() ?: "",
            source.readString() ?: ""
    )

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeLong(id)
        writeString(title)
        writeString(mimeType)
        writeString(url)
    }

    override fun describeContents() = 0

    companion object {
        private const val INVALID_ID = -1L

        fun empty() = VideoSeriesDocument(INVALID_ID, "", "", "")

        fun from(dto: VideoSeriesDocumentDto) =
                VideoSeriesDocument(dto.id, dto.title, dto.mimeType, dto.url)

        fun to(model: VideoSeriesDocument) =
                VideoSeriesDocumentDto(model.id, model.title, model.mimeType, model.url)

        @JvmField
        val CREATOR: Parcelable.Creator<VideoSeriesDocument> = object : Parcelable.Creator<VideoSeriesDocument> {
            override fun createFromParcel(source: Parcel): VideoSeriesDocument = VideoSeriesDocument(source)
            override fun newArray(size: Int): Array<VideoSeriesDocument?> = arrayOfNulls(size)
        }
    }
}
