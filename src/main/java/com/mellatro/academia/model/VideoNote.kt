/*
 * Holds a video note with its id, body text and an optional creation time, and maps it to and from
 * VideoNoteDto and through a Parcel. The timestamp is a threetenbp ZonedDateTime written with
 * writeSerializable, so it may be null. empty() builds a placeholder note with id -1, an empty
 * body and no timestamp.
 */
package com.mellatro.academia.model

import android.os.Parcel
import android.os.Parcelable

import com.mellatro.academia.io.http.dto.VideoNoteDto

import org.threeten.bp.ZonedDateTime

data class VideoNote(
        val id: Long,
        val body: String,
        val createdAt: ZonedDateTime?) : Parcelable {

    private val isEmpty: Boolean by lazy { id == INVALID_ID }

    companion object {
        private const val INVALID_ID = -1L

        fun from(dto: VideoNoteDto) = VideoNote(id = dto.id, body = dto.body, createdAt = dto.createdAt)
        fun to(model: VideoNote) = VideoNoteDto(id = model.id, body = model.body, createdAt = model.createdAt)
        fun empty() = VideoNote(id = INVALID_ID, body = "", createdAt = null)

        @JvmField
        val CREATOR: Parcelable.Creator<VideoNote> = object : Parcelable.Creator<VideoNote> {
            override fun createFromParcel(source: Parcel): VideoNote {
                return VideoNote(source)
            }

            override fun newArray(size: Int): Array<VideoNote?> {
                return arrayOfNulls(size)
            }

        }
    }

    /**
     * The read order matches writeToParcel. The nullable cast accepts a null serializable, which
     * gives a note without createdAt.
     */
    constructor(source: Parcel) : this(
            id = source.readLong(),
            body = source.readString() ?: "",
            createdAt = source.readSerializable() as ZonedDateTime?)

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeLong(id)
        writeString(body)
        writeSerializable(createdAt)
    }
}
