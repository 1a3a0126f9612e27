/*
 * Names the Room table that stores downloaded movie rows.
 */
package com.mellatro.academia.io.persistence.database.entity

internal const val TABLE_NAME_DOWNLOAD_MOVIES = "download_movies"
