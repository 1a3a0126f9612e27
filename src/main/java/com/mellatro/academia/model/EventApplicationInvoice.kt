/*
 * Models an invoice with ticket details and a purchase amount, both nullable. Parceling and the
 * companion's from and to hand each field to the matching type's own methods on
 * EventApplicationInvoiceDetails and Price. This class only fixes the order and null handling of
 * the two fields.
 */
package com.mellatro.academia.model

import android.os.Parcel
import android.os.Parcelable
import com.mellatro.academia.io.http.dto.EventApplicationInvoiceDetailsDto
import com.mellatro.academia.io.http.dto.EventApplicationInvoiceDto

/**
 * 請求書
 */
data class EventApplicationInvoice(
    val tickets: EventApplicationInvoiceDetails?,
    val purchaseAmount: Price?
) : Parcelable {
    /**
     * Reads tickets before purchaseAmount, the same order writeToParcel uses. Each readParcelable
     * returns null where a null was written.
     */
    constructor(source: Parcel) : this(
        source.readParcelable<EventApplicationInvoiceDetails>(EventApplicationInvoiceDetails::class.java.classLoader),
        source.readParcelable<Price>(Price::class.java.classLoader)
    )

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeParcelable(tickets, 0)
        writeParcelable(purchaseAmount, 0)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<EventApplicationInvoice> =
            object : Parcelable.Creator<EventApplicationInvoice> {
                override fun createFromParcel(source: Parcel): EventApplicationInvoice =
                    EventApplicationInvoice(source)

                override fun newArray(size: Int): Array<EventApplicationInvoice?> =
                    arrayOfNulls(size)
            }

        /**
         * Each ?.let leaves a field null when the DTO field is null, instead of calling the nested
         * converter. The to method below does the same in reverse.
         */
        fun from(dto: EventApplicationInvoiceDto): EventApplicationInvoice =
            EventApplicationInvoice(
                dto.tickets?.let { EventApplicationInvoiceDetails.from(it) },
                dto.purchaseAmount?.let { Price.from(it) }
            )

        fun to(model: EventApplicationInvoice): EventApplicationInvoiceDto =
            EventApplicationInvoiceDto(
                model.tickets?.let { EventApplicationInvoiceDetails.to(it) },
                model.purchaseAmount?.let { Price.to(it) }
            )
    }
}
