/*
 * Resolves a favorite resource kind either from a case-insensitive string, with UNKNOWN as the
 * fallback, or from a video series' type.
 */
package com.mellatro.academia.params

import com.mellatro.academia.model.VideoSeries
import java.util.Locale

/**
 * マイリスト/見るもの リソースの種類
 */
enum class FavoriteType {
    UNKNOWN,
    ON_DEMAND_MOVIE_SERIES,
    VIDEO_SERIES;

    companion object {
        fun of(value: String) : FavoriteType {
            return try {
                valueOf(value.toUpperCase(Locale.US))
            } catch (e: IllegalArgumentException) {
                UNKNOWN
            }
        }

        fun of(series: VideoSeries): FavoriteType {
            // Only EVENT series map to ON_DEMAND_MOVIE_SERIES; every other series type becomes
            // VIDEO_SERIES.
            return when (series.type) {
                VideoSeriesType.EVENT -> ON_DEMAND_MOVIE_SERIES
                else -> VIDEO_SERIES
            }
        }
    }
}
