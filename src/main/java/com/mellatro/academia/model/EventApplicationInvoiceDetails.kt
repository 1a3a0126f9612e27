/*
 * Holds three nullable Long amounts for an event application's invoice. It copies them field for
 * field to and from the HTTP DTO, and lets Android pass them between components through a Parcel.
 * The Parcel constructor and writeToParcel must handle the fields in the same order (held,
 * consume, purchase), since the Parcel carries no field names.
 */
package com.mellatro.academia.model

import android.os.Parcel
import android.os.Parcelable
import com.mellatro.academia.io.http.dto.EventApplicationInvoiceDetailsDto

data class EventApplicationInvoiceDetails(
    val held: Long?,
    val consume: Long?,
    val purchase: Long?
) : Parcelable {

    /**
     * Reads back what writeToParcel wrote; readValue returns null where writeValue stored a null,
     * so missing amounts survive the round trip.
     */
    constructor(source: Parcel) : this(
        source.readValue(Long::class.java.classLoader) as Long?,
        source.readValue(Long::class.java.classLoader) as Long?,
        source.readValue(Long::class.java.classLoader) as Long?
    )

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeValue(held)
            writeValue(consume)
            writeValue(purchase)
        }
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which the Android framework looks up to
         * rebuild instances.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<EventApplicationInvoiceDetails> = object : Parcelable.Creator<EventApplicationInvoiceDetails> {
            override fun createFromParcel(source: Parcel): EventApplicationInvoiceDetails = EventApplicationInvoiceDetails(source)
            override fun newArray(size: Int): Array<EventApplicationInvoiceDetails?> = arrayOfNulls(size)
        }

        fun from(dto: EventApplicationInvoiceDetailsDto): EventApplicationInvoiceDetails {
            return EventApplicationInvoiceDetails(
                held = dto.held,
                consume = dto.consume,
                purchase = dto.purchase
            )
        }

        fun to(model: EventApplicationInvoiceDetails): EventApplicationInvoiceDetailsDto {
            return EventApplicationInvoiceDetailsDto(
                held = model.held,
                consume = model.consume,
                purchase = model.purchase
            )
        }
    }
}
