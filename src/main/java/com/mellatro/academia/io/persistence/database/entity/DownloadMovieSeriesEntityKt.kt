/*
 * Holds the table name used by DownloadMovieSeriesEntity's @Entity annotation.
 */
@file:JvmName("DownloadMovieSeriesEntityKt")

package com.mellatro.academia.io.persistence.database.entity

internal const val TABLE_NAME_DOWNLOAD_MOVIE_SERIES = "download_movie_series"
