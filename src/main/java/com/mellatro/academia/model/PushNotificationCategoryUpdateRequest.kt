/*
 * Holds a request to turn one notification category on or off and converts it to and from
 * PushNotificationTopicUpdateRequestDto. The second to overload builds the same DTO straight from
 * a PushNotificationTopic, keeping only its id and enabled flag.
 */
package com.mellatro.academia.model

import android.os.Parcel
import android.os.Parcelable

import com.mellatro.academia.io.http.dto.PushNotificationTopicUpdateRequestDto

/**
 * プッシュ通知のカテゴリ毎の設定変更リクエストを表現します
 *
 * @property id カテゴリのID
 * @property enabled 通知の有効/無効
 */
data class PushNotificationCategoryUpdateRequest(
    val id: Long?,
    val enabled: Boolean?
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PushNotificationCategoryUpdateRequest> = object : Parcelable.Creator<PushNotificationCategoryUpdateRequest> {
            override fun createFromParcel(source: Parcel): PushNotificationCategoryUpdateRequest = PushNotificationCategoryUpdateRequest(source)
            override fun newArray(size: Int): Array<PushNotificationCategoryUpdateRequest?> = arrayOfNulls(size)
        }

        fun from(dto: PushNotificationTopicUpdateRequestDto) =
            PushNotificationCategoryUpdateRequest(
                dto.id,
                dto.enabled
            )
        fun to(model: PushNotificationCategoryUpdateRequest) = PushNotificationTopicUpdateRequestDto(
            model.id,
            model.enabled
        )
        fun to(model: PushNotificationTopic) = PushNotificationTopicUpdateRequestDto(
            model.id,
            model.enabled
        )
    }

    /**
     * readValue and writeValue are used so that null survives the parcel round trip: each value is
     * written with its type tag, and readValue returns a boxed Long or Boolean, or null, which is
     * then cast.
     */
    constructor(source: Parcel) : this(
        source.readValue(Long::class.java.classLoader) as Long?,
        source.readValue(Boolean::class.java.classLoader) as Boolean?
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeValue(id)
        writeValue(enabled)
    }
}
