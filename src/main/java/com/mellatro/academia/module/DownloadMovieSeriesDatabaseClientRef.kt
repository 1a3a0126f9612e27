/*
 * Holds DatabaseClient as a runtime type key for DownloadMovieSeriesFacadeFactory.
 */
package com.mellatro.academia.module

import com.mellatro.academia.io.persistence.database.DatabaseClient
import org.kodein.di.TypeReference

class DownloadMovieSeriesDatabaseClientRef : TypeReference<DatabaseClient>()
