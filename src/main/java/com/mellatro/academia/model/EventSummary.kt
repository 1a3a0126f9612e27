/*
 * Holds a summary of events as four optional sections plus an optional banner list, and converts
 * it both to and from the HTTP layer's EventSummaryDto. It also lets the summary travel through an
 * Android Parcel. The Parcel constructor must read fields in exactly the order writeToParcel
 * writes them. Null sections and a null banner list are kept as null in both directions.
 */
package com.mellatro.academia.model

import android.os.Parcel
import android.os.Parcelable
import com.mellatro.academia.io.http.dto.EventSummaryDto

/**
 * イベントのサマリー
 */
data class EventSummary(
    val owned: EventSummarySection?,
    val reserved: EventSummarySection?,
    val scheduled: EventSummarySection?,
    val archived: EventSummarySection?,
    val banners: List<Banner>?
) : Parcelable {

    /**
     * Reads the four sections, then the banners, in the order writeToParcel writes them, so
     * reordering either side breaks the round trip.
     */
    constructor(source: Parcel) : this(
        source.readParcelable<EventSummarySection>(EventSummarySection::class.java.classLoader),
        source.readParcelable<EventSummarySection>(EventSummarySection::class.java.classLoader),
        source.readParcelable<EventSummarySection>(EventSummarySection::class.java.classLoader),
        source.readParcelable<EventSummarySection>(EventSummarySection::class.java.classLoader),
        source.createTypedArrayList(Banner.CREATOR)
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            // writeParcelable records the concrete class name, so a null section can be written
            // and is read back as null.
            writeParcelable(owned, flags)
            writeParcelable(reserved, flags)
            writeParcelable(scheduled, flags)
            writeParcelable(archived, flags)
            // A null list is written as a marker that createTypedArrayList turns back into null
            // rather than an empty list.
            writeTypedList(banners)
        }
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<EventSummary> = object : Parcelable.Creator<EventSummary> {
            override fun createFromParcel(source: Parcel): EventSummary = EventSummary(source)
            override fun newArray(size: Int): Array<EventSummary?> = arrayOfNulls(size)
        }

        fun from(dto: EventSummaryDto) = EventSummary(
            dto.owned?.let { EventSummarySection.from(it) },
            dto.reserved?.let { EventSummarySection.from(it) },
            dto.scheduled?.let { EventSummarySection.from(it) },
            dto.archived?.let { EventSummarySection.from(it) },
            dto.banners?.map { Banner.from(it) }
        )

        /**
         * The inverse of from, mapping each present section and banner back to its DTO form.
         */
        fun to(model: EventSummary) = EventSummaryDto(
            model.owned?.let { EventSummarySection.to(it) },
            model.reserved?.let { EventSummarySection.to(it) },
            model.scheduled?.let { EventSummarySection.to(it) },
            model.archived?.let { EventSummarySection.to(it) },
            model.banners?.map { Banner.to(it) }
        )
    }
}
