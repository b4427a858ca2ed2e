/*
 * Supplies the SDK's Room database to RecoverableDatabase through a factory and exposes its DAOs
 * under store names.
 */
package io.branch.search

import android.content.Context
import androidx.room.Room
import io.branch.search.internal.sqlite.SQLiteDBInner

/**
 * The Branch SDK SQLite database.
 *
 */
class RoomDatabaseHolder constructor(context: Context) :
    RecoverableDatabase<SQLiteDBInner>(
        context = context,
        delegate = object : DatabaseFactory<SQLiteDBInner> {
            override fun getName(): String = "BranchSdkRoomDatabase"
            /**
             * fallbackToDestructiveMigration makes Room drop and recreate the tables when no
             * migration path exists for a schema version change, discarding stored data.
             */
            override fun create(context: Context) = Room.databaseBuilder(
                context,
                SQLiteDBInner::class.java,
                getName()
            ).fallbackToDestructiveMigration().build()
        }
    ) {

    // Each getter reads the DAO from the current database on every access and throws
    // NullPointerException if it is null.
    val primaryStore: AppDataSource
        get() = database.pendingDao!!

    val secondaryStore: AppUsageEventDao
        get() = database.bundleDao!!

    val tertiaryStore: AppUsageQueries
        get() = database.sessionDao!!

    val notificationStore: TrackingStatusDao
        get() = database.appDao!!

    val auxStore: LocalPackageDao
        get() = database.eventDao!!

    val linkStore: LocalEntityDao
        get() = database.linkDao!!
}
