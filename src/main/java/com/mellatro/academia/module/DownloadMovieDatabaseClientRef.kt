/*
 * Keeps the DatabaseClient type argument so TT can build DownloadMovieFacadeFactory's key.
 */
package com.mellatro.academia.module

import com.mellatro.academia.io.persistence.database.DatabaseClient
import org.kodein.di.TypeReference

class DownloadMovieDatabaseClientRef : TypeReference<DatabaseClient>()
