/*
 * Builds the Room database for network data and hands its factory to RecoverableDatabase, which
 * does the opening.
 */
package io.branch.search

import android.content.Context
import androidx.room.Room
import io.branch.search.internal.sqlite.NetworkSQLiteDB

private class NetworkSQLiteDbFactory : DatabaseFactory<NetworkSQLiteDB> {
    override fun getName(): String = "BranchSdkNetworkRoomDatabase"
    override fun create(context: Context): NetworkSQLiteDB {
        // On a schema version mismatch, Room drops and recreates the tables, so stored data is
        // lost rather than migrated.
        return Room.databaseBuilder(context, NetworkSQLiteDB::class.java, "BranchSdkNetworkRoomDatabase")
            .fallbackToDestructiveMigration()
            .build()
    }
}

internal class NetworkDatabase constructor(context: Context) : RecoverableDatabase<NetworkSQLiteDB>(context, NetworkSQLiteDbFactory())
