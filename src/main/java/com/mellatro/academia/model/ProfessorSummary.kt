/*
 * Converts a professor summary between ProfessorSummaryDto and an app model, and carries the model
 * through a Parcel. The model holds a professor User plus event, MOOC series and event series
 * lists. from and to map each field with the matching User, Event or VideoSeries companion
 * converter. The Parcel constructor must read fields in the exact order writeToParcel writes them:
 * professor, events, moocSeries, eventSeries.
 */
package com.mellatro.academia.model

import android.os.Parcel
import android.os.Parcelable

import com.mellatro.academia.io.http.dto.ProfessorSummaryDto

data class ProfessorSummary(
    val professor: User,
    val events: List<Event>,
    val moocSeries: List<VideoSeries>,
    val eventSeries: List<VideoSeries>
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ProfessorSummary> = object : Parcelable.Creator<ProfessorSummary> {
            override fun createFromParcel(source: Parcel): ProfessorSummary = ProfessorSummary(source)
            override fun newArray(size: Int): Array<ProfessorSummary?> = arrayOfNulls(size)
        }

        fun from(dto: ProfessorSummaryDto) =
            ProfessorSummary(
                User.from(dto.professor),
                dto.events.map(Event.Companion::from),
                dto.moocSeries.map(VideoSeries.Companion::from),
                dto.eventSeries.map(VideoSeries.Companion::from)
            )

        fun to(model: ProfessorSummary): ProfessorSummaryDto =
            ProfessorSummaryDto(
                User.to(model.professor),
                model.events.map(Event.Companion::to),
                model.moocSeries.map(VideoSeries.Companion::to),
                model.eventSeries.map(VideoSeries.Companion::to)
            )
    }

    /**
     * Null results fall back to defaults: a missing professor becomes User.empty() and a missing
     * list becomes an empty list, so a model rebuilt from a parcel never holds null fields.
     */
    constructor(source: Parcel) : this(
        source.readParcelable<User>(User::class.java.classLoader) ?: User.empty(),
        source.createTypedArrayList(Event.CREATOR) ?: emptyList(),
        source.createTypedArrayList(VideoSeries.CREATOR) ?: emptyList(),
        source.createTypedArrayList(VideoSeries.CREATOR) ?: emptyList()
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeParcelable(professor, 0)
        writeTypedList(events)
        // moocSeries and eventSeries share a type and a CREATOR, so only their position tells them
        // apart on read; swapping these two writes would silently swap the lists.
        writeTypedList(moocSeries)
        writeTypedList(eventSeries)
    }
}
