/*
 * Models one event application with every field nullable, maps it one-to-one to and from
 * EventApplicationDto, and writes it into a Parcel. writeValue and readValue keep a null field
 * null on the other side. The status enum is sent as its ordinal and rebuilt through
 * EventApplicationStatusType.of, and appliedAt is sent as a Serializable.
 */
package com.mellatro.academia.model

import android.os.Parcel
import android.os.Parcelable
import com.mellatro.academia.io.http.dto.EventApplicationDto
import com.mellatro.academia.params.EventApplicationStatusType
import org.threeten.bp.ZonedDateTime

class EventApplication(
    val id: Long?, // イベント申し込みID
    val formId: Long?, // 申し込みフォームID
    val status: EventApplicationStatusType?, // 申し込みステータス
    val appliedAt: ZonedDateTime?, // 申し込み日
    val rank: Int?, // 順位
    val participated: Boolean?) : Parcelable {

    /**
     * Read order must match writeToParcel exactly, and each readValue gives back null when null
     * was written.
     */
    constructor(source: Parcel) : this(
        source.readValue(Long::class.java.classLoader) as Long?,
        source.readValue(Long::class.java.classLoader) as Long?,
        (source.readValue(Int::class.java.classLoader) as Int?)?.let {
            // The Int read here is the ordinal written by writeToParcel, so of must accept an
            // ordinal for the status to come back right.
            EventApplicationStatusType.of(it)
        },
        source.readSerializable() as ZonedDateTime?,
        source.readValue(Int::class.java.classLoader) as Int?,
        source.readValue(Boolean::class.java.classLoader) as Boolean?
    )

    /**
     * A null status writes a null value instead of an ordinal, and the constructor maps it back to
     * a null status.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeValue(id)
        dest.writeValue(formId)
        dest.writeValue(status?.ordinal)
        dest.writeSerializable(appliedAt)
        dest.writeValue(rank)
        dest.writeValue(participated)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<EventApplication> = object : Parcelable.Creator<EventApplication> {
            override fun createFromParcel(source: Parcel): EventApplication = EventApplication(source)
            override fun newArray(size: Int): Array<EventApplication?> = arrayOfNulls(size)
        }

        /**
         * Field-by-field copy: nulls in the DTO pass through unchanged, and status keeps its enum
         * type.
         */
        fun from(dto: EventApplicationDto): EventApplication = EventApplication(dto.id,
                                                                                dto.formId,
                                                                                dto.status,
                                                                                dto.appliedAt,
                                                                                dto.rank,
                                                                                dto.participated)

        /**
         * The exact inverse of from, so a round trip through the DTO keeps every field, nulls
         * included.
         */
        fun to(model: EventApplication): EventApplicationDto = EventApplicationDto(model.id,
                                                                                   model.formId,
                                                                                   model.status,
                                                                                   model.appliedAt,
                                                                                   model.rank,
                                                                                   model.participated)
    }
}
