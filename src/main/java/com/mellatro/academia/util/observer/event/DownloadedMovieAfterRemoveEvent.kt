/*
 * Event identifying a movie within a series by two Long ids.
 */
package com.mellatro.academia.util.observer.event

data class DownloadedMovieAfterRemoveEvent(val seriesId: Long, val movieId: Long) : Event
