/*
 * Groups nine lists of banners, users, events, video series and featured categories into one
 * value. It maps them element by element to and from SummaryDto and writes them to a Parcel in a
 * fixed order. Each element type's own from, to and CREATOR do the per-item work, so those must
 * stay in step with this class.
 */
package com.mellatro.academia.model

import android.os.Parcel
import android.os.Parcelable
import com.mellatro.academia.io.http.dto.SummaryDto

data class Summary(
    val banners: List<Banner>,
    val professors: List<User>,
    val events: List<Event>,
    val moocSeries: List<VideoSeries>,
    val eventSeries: List<VideoSeries>,
    val topicSeries: List<VideoSeries>,
    val trendingSeries: List<VideoSeries>,
    val personalizedSeries: List<VideoSeries>,
    val featuredCategories: List<VideoSeriesFeaturedCategory>
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Summary> =
            object : Parcelable.Creator<Summary> {
                override fun createFromParcel(source: Parcel) = Summary(source)
                override fun newArray(size: Int) = arrayOfNulls<Summary>(size)
            }

        /**
         * Every list is empty here, the same shape the Parcel constructor produces when every list
         * reads back null.
         */
        fun empty() = Summary(
            emptyList(), emptyList(), emptyList(),
            emptyList(), emptyList(), emptyList(),
            emptyList(), emptyList(), emptyList()
        )

        /**
         * The five VideoSeries lists share one converter, so only argument position keeps mooc,
         * event, topic, trending and personalized series apart.
         */
        fun from(dto: SummaryDto) = Summary(
            dto.banners.map { Banner.from(it) },
            dto.professors.map { User.from(it) },
            dto.events.map { Event.from(it) },
            dto.moocSeries.map { VideoSeries.from(it) },
            dto.eventSeries.map { VideoSeries.from(it) },
            dto.topicSeries.map { VideoSeries.from(it) },
            dto.trendingSeries.map { VideoSeries.from(it) },
            dto.personalizedSeries.map { VideoSeries.from(it) },
            dto.featuredCategories.map { VideoSeriesFeaturedCategory.from(it) }
        )

        /**
         * This is the inverse of from, with the same positional order. Swapping two VideoSeries
         * lists would still compile.
         */
        fun to(model: Summary) = SummaryDto(
            model.banners.map { Banner.to(it) },
            model.professors.map { User.to(it) },
            model.events.map { Event.to(it) },
            model.moocSeries.map { VideoSeries.to(it) },
            model.eventSeries.map { VideoSeries.to(it) },
            model.topicSeries.map { VideoSeries.to(it) },
            model.trendingSeries.map { VideoSeries.to(it) },
            model.personalizedSeries.map { VideoSeries.to(it) },
            model.featuredCategories.map { VideoSeriesFeaturedCategory.to(it) }
        )
    }

    /**
     * Five consecutive reads use VideoSeries.CREATOR, so only read order ties each list to its
     * field, and it must match writeToParcel exactly. A null list becomes an empty list.
     */
    constructor(source: Parcel) : this(
        source.createTypedArrayList(Banner.CREATOR) ?: emptyList(),
        source.createTypedArrayList(User.CREATOR) ?: emptyList(),
        source.createTypedArrayList(Event.CREATOR) ?: emptyList(),
        source.createTypedArrayList(VideoSeries.CREATOR) ?: emptyList(),
        source.createTypedArrayList(VideoSeries.CREATOR) ?: emptyList(),
        source.createTypedArrayList(VideoSeries.CREATOR) ?: emptyList(),
        source.createTypedArrayList(VideoSeries.CREATOR) ?: emptyList(),
        source.createTypedArrayList(VideoSeries.CREATOR) ?: emptyList(),
        source.createTypedArrayList(VideoSeriesFeaturedCategory.CREATOR) ?: emptyList()
    )

    override fun describeContents() = 0

    /**
     * Writes the lists in declaration order. Adding or reordering a field here needs the same
     * change in the Parcel constructor, or later lists land in the wrong fields.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeTypedList(banners)
        writeTypedList(professors)
        writeTypedList(events)
        writeTypedList(moocSeries)
        writeTypedList(eventSeries)
        writeTypedList(topicSeries)
        writeTypedList(trendingSeries)
        writeTypedList(personalizedSeries)
        writeTypedList(featuredCategories)
    }
}
