/*
 * Groups up to four nullable URL strings for one video, keyed default, high, low and sound. It
 * maps one to one with the HTTP DTO and is parcelled as four strings in a fixed order.
 */
package com.mellatro.academia.model

import android.os.Parcel
import android.os.Parcelable
import com.mellatro.academia.io.http.dto.VideoUrlDto

data class VideoUrl(
        val default: String?,
        val high: String?,
        val low: String?,
        val sound: String?
) : Parcelable {

    /**
     * Treats null and "" alike, so both empty() and a value with four nulls report true; a single
     * non-empty URL makes it false.
     */
    fun isEmpty(): Boolean = default.isNullOrEmpty() && high.isNullOrEmpty() && low.isNullOrEmpty() && sound.isNullOrEmpty()

    /**
     * readString may return null, which fits the nullable properties; the read order must follow
     * writeToParcel.
     */
    constructor(source: Parcel) : this(
            source.readString(),
            source.readString(),
            source.readString(),
            source.readString()
    )

    companion object {
        fun empty(): VideoUrl = VideoUrl("", "", "", "")

        fun from(videoUrlDto: VideoUrlDto): VideoUrl = VideoUrl(
                videoUrlDto.default,
                videoUrlDto.high,
                videoUrlDto.low,
                videoUrlDto.sound
        )

        fun to(videoUrl: VideoUrl): VideoUrlDto = VideoUrlDto(
                videoUrl.default,
                videoUrl.high,
                videoUrl.low,
                videoUrl.sound
        )

        @JvmField
        val CREATOR: Parcelable.Creator<VideoUrl> = object : Parcelable.Creator<VideoUrl> {
            override fun createFromParcel(source: Parcel): VideoUrl = VideoUrl(source)
            override fun newArray(size: Int): Array<VideoUrl?> = arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int = 0

    /**
     * Writes default, high, low, sound, in the order the Parcel constructor reads them back.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(default)
        writeString(high)
        writeString(low)
        writeString(sound)
    }

}
