/*
 * Holds one notification category with its id, display name and enabled flag, converts it to and
 * from PushNotificationTopicDto, and carries it through a Parcel. enabled is the only var, so a
 * topic's flag can be changed in place and then passed to PushNotificationCategoryUpdateRequest.to
 * to build an update request.
 */
package com.mellatro.academia.model

import android.os.Parcel
import android.os.Parcelable

import com.mellatro.academia.io.http.dto.PushNotificationTopicDto

/**
 * プッシュ通知のカテゴリを表現します
 *
 * @property id カテゴリのID
 * @property displayName カテゴリの表示名
 * @property enabled 通知の有効/無効
 */
data class PushNotificationTopic(
    val id: Long?,
    val displayName: String?,
    var enabled: Boolean?
) : Parcelable {

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PushNotificationTopic> = object : Parcelable.Creator<PushNotificationTopic> {
            override fun createFromParcel(source: Parcel): PushNotificationTopic = PushNotificationTopic(source)
            override fun newArray(size: Int): Array<PushNotificationTopic?> = arrayOfNulls(size)
        }

        fun from(dto: PushNotificationTopicDto) =
            PushNotificationTopic(
                dto.id,
                dto.displayName,
                dto.enabled
            )

        fun to(model: PushNotificationTopic) =
            PushNotificationTopicDto(
                model.id,
                model.displayName,
                model.enabled
            )
    }

    /**
     * Field order must match writeToParcel: id and enabled go through readValue so nulls are kept,
     * while displayName uses readString, which also returns null when null was written.
     */
    constructor(source: Parcel) : this(
        source.readValue(Long::class.java.classLoader) as Long?,
        source.readString(),
        source.readValue(Boolean::class.java.classLoader) as Boolean?
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeValue(id)
        writeString(displayName)
        writeValue(enabled)
    }

}
