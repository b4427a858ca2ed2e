/*
 * Declares a Room database that exposes six DAO types through abstract getters. Each getter's name
 * and return type are used as declared; concrete subclasses provide the instances.
 */
package io.branch.search.internal.sqlite;

import androidx.room.RoomDatabase;

import io.branch.search.AppDataSource;
import io.branch.search.AppUsageEventDao;
import io.branch.search.AppUsageQueries;
import io.branch.search.LocalEntityDao;
import io.branch.search.LocalPackageDao;
import io.branch.search.TrackingStatusDao;

public abstract class SQLiteDBInner extends RoomDatabase {

    public abstract LocalEntityDao getLinkDao();

    public abstract AppDataSource getPendingDao();

    public abstract LocalPackageDao getEventDao();

    public abstract TrackingStatusDao getAppDao();

    public abstract AppUsageEventDao getBundleDao();

    public abstract AppUsageQueries getSessionDao();

}
