/*
 * Wraps DatabaseClient in a Kodein TypeReference so container lookups can carry its full type.
 */
package com.mellatro.academia.module

import com.mellatro.academia.io.persistence.database.DatabaseClient

import org.kodein.di.TypeReference

class DatabaseClientReference : TypeReference<DatabaseClient>()
