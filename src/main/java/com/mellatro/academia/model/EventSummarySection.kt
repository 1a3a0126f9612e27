/*
 * Holds one section of an event summary: an optional total count and an optional list of events.
 * It converts to and from EventSummarySectionDto and can be written to an Android Parcel. Read and
 * write order in the Parcel must stay the same.
 */
package com.mellatro.academia.model

import android.os.Parcel
import android.os.Parcelable
import com.mellatro.academia.io.http.dto.EventSummarySectionDto

/**
 * イベントのサマリーのセクション (owned, reserved, scheduled, archived)
 */
data class EventSummarySection(
    val totalCount: Int?,
    val events: List<Event>?
) : Parcelable {

    /**
     * The count is read back as a boxed value through readValue, so a null totalCount survives the
     * round trip.
     */
    constructor(source: Parcel) : this(
        source.readValue(Int::class.java.classLoader) as Int?,
        source.createTypedArrayList(Event.CREATOR)
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeValue(totalCount)
            writeTypedList(events)
        }
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<EventSummarySection> = object : Parcelable.Creator<EventSummarySection> {
            override fun createFromParcel(source: Parcel): EventSummarySection = EventSummarySection(source)
            override fun newArray(size: Int): Array<EventSummarySection?> = arrayOfNulls(size)
        }

        /**
         * The count is copied unchanged, and each event is mapped only when the list is present.
         */
        fun from(dto: EventSummarySectionDto) = EventSummarySection(
            dto.totalCount,
            dto.events?.map { Event.from(it) }
        )

        fun to(model: EventSummarySection) = EventSummarySectionDto(
            model.totalCount,
            model.events?.map { Event.to(it) }
        )
    }
}
