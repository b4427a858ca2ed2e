package io.branch.search;

import android.content.Context;

import androidx.room.RoomDatabase;

/**
 * A factory class for Room database creation.
 *
 * @param <T> Any class that extends and implements the {@link RoomDatabase} class.
 */
public interface DatabaseFactory<T extends RoomDatabase> {

    /**
     * Retrieves the name of the database.
     *
     * @return {@link String}
     */
    String getName();

    /**
     * Override this method to build your database.
     *
     * @param context - {@link Context}
     * @return an instance of type T
     */
    T create(Context context);
}
