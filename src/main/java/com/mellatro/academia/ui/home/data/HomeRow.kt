/*
 * Holds one row's data as a RowType tag plus one field per kind of content, each list defaulting
 * to empty and the message to an empty string. A row is usually built by setting the type and only
 * the fields that type uses. RowType.of turns a stored ordinal back into its entry.
 */
package com.mellatro.academia.ui.home.data

import com.mellatro.academia.model.Banner
import com.mellatro.academia.model.DownloadVideoSeries
import com.mellatro.academia.model.Event
import com.mellatro.academia.model.Favorite
import com.mellatro.academia.model.User
import com.mellatro.academia.model.Video
import com.mellatro.academia.model.VideoSeries
import com.mellatro.academia.model.VideoSeriesFeaturedCategory
import com.mellatro.academia.model.VideoSeriesStatus

/**
 * As a data class it derives equals, hashCode and copy from every constructor field.
 * downloadSeries is a var holding a MutableList, so it can be reassigned or changed in place, and
 * equality follows those changes.
 */
data class HomeRow(
        val type: RowType,
        val banners: List<Banner> = emptyList(),
        val professors: List<User> = emptyList(),
        val events: List<Event> = emptyList(),
        val series: List<VideoSeries> = emptyList(),
        var downloadSeries: MutableList<DownloadVideoSeries> = ArrayList(),
        val moocSeries: List<VideoSeries> = emptyList(),
        val eventSeries: List<VideoSeries> = emptyList(),
        val movies: List<Video> = emptyList(),
        val favorites: List<Favorite> = emptyList(),
        val viewingSeries: List<VideoSeries> = emptyList(),
        val topicSeries: List<VideoSeries> = emptyList(),
        val trendingSeries: List<VideoSeries> = emptyList(),
        val personalizedSeries: List<VideoSeries> = emptyList(),
        val featuredCategories: List<VideoSeriesFeaturedCategory> = emptyList(),
        val statuses: List<VideoSeriesStatus> = emptyList(),
        val genericErrorMessage: String = ""
) {
    /**
     * Fifteen entries with ordinals 0..14. Adding entries only at the end keeps the ordinals that
     * of() resolves unchanged.
     */
    enum class RowType {
        TOPIC,
        EVENT,
        BANNER,
        FEATURED,
        TRENDING,
        PERSONALIZED,
        RECOMMEND,
        EVENT_VIDEO,
        MOOCS,
        VIEWINGS,
        GENERIC_ERROR,
        OFFLINE_HEADER,
        OFFLINE_FOOTER,
        OFFLINE,
        PROFESSOR;

        companion object {
            /**
             * Maps an ordinal back to its entry, e.g. of(0) is TOPIC and of(14) is PROFESSOR.
             * Reordering entries changes this mapping, and an index outside 0..14 throws
             * ArrayIndexOutOfBoundsException.
             */
            fun of(index: Int): RowType = values()[index]
        }
    }
}
