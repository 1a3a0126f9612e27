/*
 * Exposes one AcademiaDatabase instance to whoever holds the client.
 */
package com.mellatro.academia.io.persistence.database

interface DatabaseClient {
    val database: AcademiaDatabase
}
