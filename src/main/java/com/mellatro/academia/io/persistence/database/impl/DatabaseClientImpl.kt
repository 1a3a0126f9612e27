/*
 * Provides the app's Room database, which is built from the file academia.db the first time
 * `database` is read and reused after that. The builder is given one migration, from schema
 * version 1 to 2, which rebuilds the download_movies table to add a unique_id column. It creates a
 * new table, copies every existing row across, drops the old table, renames the copy and recreates
 * its two indexes. All of these steps run on the database handle that Room passes to migrate.
 */
package com.mellatro.academia.io.persistence.database.impl

import android.content.Context
import androidx.room.Room
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.mellatro.academia.io.persistence.database.AcademiaDatabase
import com.mellatro.academia.io.persistence.database.DatabaseClient

/**
 * Holds the Context only to hand it to Room's builder, and the database is not created until it is
 * first accessed.
 */
class DatabaseClientImpl(private val context: Context) : DatabaseClient {

    /**
     * Kotlin's lazy delegate runs the builder only once and is synchronized by default, so
     * concurrent first readers get the same instance.
     */
    override val database: AcademiaDatabase by lazy {
        Room.databaseBuilder(
            context,
            AcademiaDatabase::class.java,
            "academia.db"
        ).addMigrations(MIGRATION_1_2)
            .build()
    }

    /**
     * This property is declared below `database` but is set during construction, so it is already
     * non-null when the lazy builder reads it.
     */
    val MIGRATION_1_2: Migration = object : Migration(1, 2) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // create new table
            with(database) {
                // The column list must match what Room expects for schema 2, because Room checks
                // the migrated table against its schema and fails if they differ. Copied rows omit
                // unique_id and so receive 'temp'; for example, an old row with id 5 ends up with
                // unique_id 'temp'.
                execSQL(
                    "CREATE TABLE IF NOT EXISTS `download_movies_new` (" +
                            "`id` INTEGER PRIMARY KEY AUTOINCREMENT, " +
                            "`on_demand_movie_series_id` INTEGER NOT NULL, " +
                            "`on_demand_movie_id` INTEGER NOT NULL, " +
                            "`unique_id` TEXT NOT NULL DEFAULT 'temp', " +
                            "`episode_number` INTEGER NOT NULL, " +
                            "`movie_quality` INTEGER NOT NULL, " +
                            "`progress` TEXT NOT NULL, " +
                            "`duration` INTEGER NOT NULL, " +
                            "`movie_url` TEXT NOT NULL, " +
                            "`movie_size` INTEGER NOT NULL, " +
                            "`thumbnail` BLOB, " +
                            "`title` TEXT NOT NULL, " +
                            "`sub_title` TEXT NOT NULL, " +
                            "`professors` TEXT NOT NULL, " +
                            "`description` TEXT NOT NULL, " +
                            "`state` INTEGER NOT NULL, " +
                            "`scope` TEXT NOT NULL, " +
                            "`ttl` TEXT NOT NULL, " +
                            "`updated_at` TEXT NOT NULL, " +
                            "`created_at` TEXT NOT NULL)"
                )
                // copy existing rows into the new table
                execSQL(
                    "INSERT INTO `download_movies_new` " +
                            "( `id`, " +
                            "`on_demand_movie_series_id`, " +
                            "`on_demand_movie_id`, " +
                            "`episode_number`, " +
                            "`movie_quality`, " +
                            "`progress`, " +
                            "`duration`, " +
                            "`movie_url`, " +
                            "`movie_size`, " +
                            "`thumbnail`, " +
                            "`title`, " +
                            "`sub_title`, " +
                            "`professors`, " +
                            "`description`, " +
                            "`state`, " +
                            "`scope`, " +
                            "`ttl`, " +
                            "`updated_at`, " +
                            "`created_at`) " +
                            "SELECT  " +
                            "`id`, " +
                            "`on_demand_movie_series_id`, " +
                            "`on_demand_movie_id`, " +
                            "`episode_number`, " +
                            "`movie_quality`, " +
                            "`progress`, " +
                            "`duration`, " +
                            "`movie_url`, " +
                            "`movie_size`, " +
                            "`thumbnail`, " +
                            "`title`, " +
                            "`sub_title`, " +
                            "`professors`, " +
                            "`description`, " +
                            "`state`, " +
                            "`scope`, " +
                            "`ttl`, " +
                            "`updated_at`, " +
                            "`created_at` FROM `download_movies`"
                )
                // remove old table
                execSQL("DROP TABLE `download_movies`")
                // rename new table to old table name
                execSQL("ALTER TABLE `download_movies_new` RENAME TO `download_movies`")
                // Dropping the old table removed its indexes, so they are recreated on the renamed
                // table; the unique index allows at most one row per on_demand_movie_id.
                execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_download_movies_on_demand_movie_id` ON `download_movies` (`on_demand_movie_id`)")
                // This index is non-unique, so one series may have many downloaded movies.
                execSQL("CREATE INDEX IF NOT EXISTS `index_download_movies_on_demand_movie_series_id` ON `download_movies` (`on_demand_movie_series_id`)")
            }
        }
    }
}
