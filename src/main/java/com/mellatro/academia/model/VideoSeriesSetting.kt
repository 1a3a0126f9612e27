/*
 * Carries a video series' autoPlay playback setting between its DTO and Parcel form, and default()
 * gives autoplay off.
 */
package com.mellatro.academia.model

import android.os.Parcel
import android.os.Parcelable
import com.mellatro.academia.io.http.dto.VideoSeriesSettingDto

data class VideoSeriesSetting(
        val autoPlay: Boolean
) : Parcelable {
    /**
     * The flag travels as an int: writeToParcel stores 1 for true and 0 for false, and any value
     * other than 1 reads back as false.
     */
    constructor(source: Parcel) : this(
            1 == source.readInt()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeInt((if (autoPlay) 1 else 0))
    }

    override fun describeContents() = 0

    companion object {
        fun default() = VideoSeriesSetting(false)

        fun from(dto: VideoSeriesSettingDto) =
                VideoSeriesSetting(dto.autoPlay)

        fun to(model: VideoSeriesSetting) =
                VideoSeriesSettingDto(model.autoPlay)

        @JvmField
        val CREATOR: Parcelable.Creator<VideoSeriesSetting> = object : Parcelable.Creator<VideoSeriesSetting> {
            override fun createFromParcel(source: Parcel): VideoSeriesSetting = VideoSeriesSetting(source)
            override fun newArray(size: Int): Array<VideoSeriesSetting?> = arrayOfNulls(size)
        }
    }
}
