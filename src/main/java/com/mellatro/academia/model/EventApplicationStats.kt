/*
 * Carries five nullable Int counts about an event's applications, copied one to one from and to
 * the HTTP DTO. It is Parcelable so it can travel in Bundles or Intents. writeValue tags each
 * value with its type, so a null count comes back as null rather than zero.
 */
package com.mellatro.academia.model

import android.os.Parcel
import android.os.Parcelable
import com.mellatro.academia.io.http.dto.EventApplicationStatsDto

data class EventApplicationStats(
    val capacity: Int?,
    val applicants: Int?,
    val remainings: Int?,
    val waitings: Int?,
    val participants: Int?
) : Parcelable {

    /**
     * The five reads follow the exact order of writeToParcel (capacity, applicants, remainings,
     * waitings, participants); reordering one side without the other would silently swap counts,
     * because all are Int.
     */
    constructor(source: Parcel) : this(
        source.readValue(Int::class.java.classLoader) as Int?,
        source.readValue(Int::class.java.classLoader) as Int?,
        source.readValue(Int::class.java.classLoader) as Int?,
        source.readValue(Int::class.java.classLoader) as Int?,
        source.readValue(Int::class.java.classLoader) as Int?
    )

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeValue(capacity)
            writeValue(applicants)
            writeValue(remainings)
            writeValue(waitings)
            writeValue(participants)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<EventApplicationStats> = object : Parcelable.Creator<EventApplicationStats> {
            override fun createFromParcel(source: Parcel): EventApplicationStats = EventApplicationStats(source)
            override fun newArray(size: Int): Array<EventApplicationStats?> = arrayOfNulls(size)
        }

        /**
         * Nothing is computed or checked here: a DTO with capacity 10 and remainings null yields a
         * model with the same 10 and null.
         */
        fun from(dto: EventApplicationStatsDto): EventApplicationStats {
            return EventApplicationStats(
                capacity = dto.capacity,
                applicants = dto.applicants,
                remainings = dto.remainings,
                waitings = dto.waitings,
                participants = dto.participants
            )
        }

        fun to(model: EventApplicationStats): EventApplicationStatsDto {
            return EventApplicationStatsDto(
                capacity = model.capacity,
                applicants = model.applicants,
                remainings = model.remainings,
                waitings = model.waitings,
                participants = model.participants
            )
        }
    }
}
