/*
 * Room database over the hydra_records and hydra_tools tables, handing out one DAO per table. Both
 * open and openForTesting end in openNamed, which builds a new instance on every call and
 * registers MIGRATION_1_2. That migration adds the tools table and its unique documentId index to
 * databases still at version 1.
 */
package com.jalrofen.hydrapocket.core.storage.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.jalrofen.hydrapocket.core.storage.HYDRA_DATABASE_NAME
import com.jalrofen.hydrapocket.core.storage.ROOM_DATABASE_VERSION

@Database(
    entities = [HydraRecordEntity::class, HydraToolEntity::class],
    version = ROOM_DATABASE_VERSION,
    exportSchema = false
)
/** Persistent storage for encrypted records and tools. */
internal abstract class HydraDatabase : RoomDatabase() {
    abstract fun recordDao(): HydraRecordDao
    abstract fun toolDao(): HydraToolDao

    companion object {
        /**
         * Accepts 1 to 96 letters, digits, underscores, dots or hyphens, so "test_db-1" passes
         * while "../x" fails on the slash.
         */
        private val TEST_DATABASE_NAME = Regex("^[a-zA-Z0-9_.-]{1,96}$")

        /**
         * Room checks the migrated tables against the entities when it opens, so these columns,
         * types, nullability and primary key must stay identical to HydraToolEntity.
         */
        val MIGRATION_1_2: Migration = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `hydra_tools` (" +
                        "`toolId` TEXT NOT NULL, " +
                        "`documentId` TEXT NOT NULL, " +
                        "`createdAtEpochMs` INTEGER NOT NULL, " +
                        "`modifiedAtEpochMs` INTEGER NOT NULL, " +
                        "`lastOpenedAtEpochMs` INTEGER, " +
                        "`payloadFormatVersion` INTEGER NOT NULL, " +
                        "`nonce` BLOB NOT NULL, " +
                        "`ciphertext` BLOB NOT NULL, " +
                        "PRIMARY KEY(`toolId`))"
                )
                // The name follows Room's index_<table>_<column> pattern so it matches the index
                // Room derives from the unique Index on HydraToolEntity.
                db.execSQL(
                    "CREATE UNIQUE INDEX IF NOT EXISTS `index_hydra_tools_documentId` " +
                        "ON `hydra_tools` (`documentId`)"
                )
            }
        }

        fun open(context: Context): HydraDatabase {
            return openNamed(context, HYDRA_DATABASE_NAME)
        }

        /** Opens a separately named database for tests; the name must match a safe pattern. */
        internal fun openForTesting(context: Context, databaseName: String): HydraDatabase {
            // Throws IllegalArgumentException before the builder runs, so a rejected name never
            // reaches Room.
            require(TEST_DATABASE_NAME.matches(databaseName)) { "Unsafe test database name" }
            return openNamed(context, databaseName)
        }

        private fun openNamed(context: Context, databaseName: String): HydraDatabase {
            // The built database keeps no reference to a shorter-lived context passed by the
            // caller.
            val applicationContext = context.applicationContext
            return Room.databaseBuilder(
                applicationContext,
                HydraDatabase::class.java,
                databaseName
            ).addMigrations(MIGRATION_1_2).build()
        }
    }
}
