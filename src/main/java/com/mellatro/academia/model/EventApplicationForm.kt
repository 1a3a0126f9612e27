/*
 * Holds one application form of an event: its type, charge, capacity, start, end and due dates,
 * flags for whether it can be applied to or cancelled, and an order value. Every field is
 * nullable. writeToParcel and the Parcel constructor share a fixed field order, with the type enum
 * sent as its ordinal Int and rebuilt through EventApplicationFormType.of. The companion's from
 * and to copy the ten fields one-to-one between this model and EventApplicationFormDto, with no
 * conversion of the type.
 */
package com.mellatro.academia.model

import android.os.Parcel
import android.os.Parcelable
import com.mellatro.academia.io.http.dto.EventApplicationFormDto
import com.mellatro.academia.params.EventApplicationFormType
import org.threeten.bp.LocalDateTime

data class EventApplicationForm(
    val id: Long?,
    val type: EventApplicationFormType?,
    val charge: Int?,
    val capacity: Int?,
    val startDate: LocalDateTime?,
    val endDate: LocalDateTime?,
    val dueDate: LocalDateTime?,
    val applicable: Boolean?,
    val cancellable: Boolean?,
    val order: Int?
) : Parcelable {
    /**
     * Must mirror writeToParcel field by field, since a shift here would put, for example,
     * capacity into charge. A null type Int skips the let, so type stays null.
     */
    constructor(source: Parcel) : this(
        source.readValue(Long::class.java.classLoader) as Long?,
        (source.readValue(Int::class.java.classLoader) as Int?)?.let { EventApplicationFormType.of(it) },
        source.readValue(Int::class.java.classLoader) as Int?,
        source.readValue(Int::class.java.classLoader) as Int?,
        source.readSerializable() as LocalDateTime?,
        source.readSerializable() as LocalDateTime?,
        source.readSerializable() as LocalDateTime?,
        source.readValue(Boolean::class.java.classLoader) as Boolean?,
        source.readValue(Boolean::class.java.classLoader) as Boolean?,
        source.readValue(Int::class.java.classLoader) as Int?
    )

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeValue(id)
        // The enum is sent as its ordinal: if type's ordinal is 2, the Int 2 is written and later
        // handed to EventApplicationFormType.of(2). A null type writes null.
        writeValue(type?.ordinal)
        writeValue(charge)
        writeValue(capacity)
        writeSerializable(startDate)
        writeSerializable(endDate)
        writeSerializable(dueDate)
        writeValue(applicable)
        writeValue(cancellable)
        writeValue(order)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<EventApplicationForm> =
            object : Parcelable.Creator<EventApplicationForm> {
                override fun createFromParcel(source: Parcel): EventApplicationForm =
                    EventApplicationForm(source)

                override fun newArray(size: Int): Array<EventApplicationForm?> =
                    arrayOfNulls(size)
            }

        fun from(dto: EventApplicationFormDto): EventApplicationForm = EventApplicationForm(
            dto.id,
            dto.type,
            dto.charge,
            dto.capacity,
            dto.startDate,
            dto.endDate,
            dto.dueDate,
            dto.applicable,
            dto.cancellable,
            dto.order
        )

        fun to(model: EventApplicationForm): EventApplicationFormDto = EventApplicationFormDto(
            model.id,
            model.type,
            model.charge,
            model.capacity,
            model.startDate,
            model.endDate,
            model.dueDate,
            model.applicable,
            model.cancellable,
            model.order
        )
    }
}
