/*
 * Builds the title, link and MOOC flag used for sharing an event, video or video series, and
 * carries them through a Parcel.
 */
package com.mellatro.academia.model

import android.os.Parcel
import android.os.Parcelable
import com.mellatro.academia.params.VideoSeriesType

data class Shareable(
    val title: String?,
    val url: String?,
    val mooc: Boolean = false
) : Parcelable {

    /**
     * The flag travels as an int: writeToParcel stores 1 for true and 0 for false, and any value
     * but 1 reads back as false.
     */
    constructor(source: Parcel) : this(
        source.readString(),
        source.readString(),
        1 == source.readInt()
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(title)
        writeString(url)
        writeInt((if (mooc) 1 else 0))
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Shareable> = object : Parcelable.Creator<Shareable> {
            override fun createFromParcel(source: Parcel): Shareable = Shareable(source)
            override fun newArray(size: Int): Array<Shareable?> = arrayOfNulls(size)
        }

        fun from(event: Event): Shareable {
            return Shareable(event.title, event.webUrl, false)
        }

        fun from(video: Video): Shareable {
            return Shareable(video.title, video.webUrl, false)
        }

        /**
         * Joins speakers and series title with a slash, so an allSpeakersStr of Ann and a title of
         * Kotlin give Ann / Kotlin; mooc is true only for MOOC series.
         */
        fun from(movieSeries: VideoSeries): Shareable {
            return Shareable("${movieSeries.allSpeakersStr} / ${movieSeries.title}", movieSeries.webUrl, movieSeries.type == VideoSeriesType.MOOC)
        }
    }
}
