/*
 * Carries an event application's confirmation (id, invoice, policy string, cancellation deadline,
 * token) between the HTTP DTO layer and Android parcels. writeToParcel and the Parcel constructor
 * must handle the five fields in the same order. The nested invoice is parceled through
 * EventApplicationInvoice's own parcel code. The companion's from and to map the invoice through
 * EventApplicationInvoice.from and to, and copy the other fields unchanged.
 */
package com.mellatro.academia.model

import android.os.Parcel
import android.os.Parcelable
import com.mellatro.academia.io.http.dto.EventApplicationConfirmationDto
import com.mellatro.academia.io.http.dto.EventApplicationInvoiceDto
import org.threeten.bp.LocalDateTime

data class EventApplicationConfirmation(
    val id: Long?,
    val invoice: EventApplicationInvoice?,
    val policy: String?,
    /**
     * キャンセル期限
     */
    val cancellationDueDate: LocalDateTime?,
    val token: String?
) : Parcelable {
    /**
     * Reads fields in exactly the order writeToParcel writes them. readValue gives back a null id
     * as null rather than 0, and readSerializable returns null for a null deadline.
     */
    constructor(source: Parcel) : this(
        source.readValue(Long::class.java.classLoader) as Long?,
        source.readParcelable<EventApplicationInvoice>(EventApplicationInvoice::class.java.classLoader),
        source.readString(),
        source.readSerializable() as LocalDateTime?,
        source.readString()
    )

    /**
     * writeParcelable writes a null marker when invoice is null, so the matching readParcelable
     * yields null again.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeValue(id)
        writeParcelable(invoice, 0)
        writeString(policy)
        writeSerializable(cancellationDueDate)
        writeString(token)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<EventApplicationConfirmation> =
            object : Parcelable.Creator<EventApplicationConfirmation> {
                override fun createFromParcel(source: Parcel): EventApplicationConfirmation =
                    EventApplicationConfirmation(source)

                override fun newArray(size: Int): Array<EventApplicationConfirmation?> =
                    arrayOfNulls(size)
            }

        fun from(dto: EventApplicationConfirmationDto): EventApplicationConfirmation =
            EventApplicationConfirmation(
                dto.id,
                dto.invoice?.let { EventApplicationInvoice.from(it) },
                dto.policy,
                dto.cancellationDueDate,
                dto.token
            )

        fun to(model: EventApplicationConfirmation): EventApplicationConfirmationDto =
            EventApplicationConfirmationDto(
                model.id,
                model.invoice?.let { EventApplicationInvoice.to(it) },
                model.policy,
                model.cancellationDueDate,
                model.token
            )
    }
}
