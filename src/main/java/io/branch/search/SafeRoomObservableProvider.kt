package io.branch.search

import android.database.SQLException
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.exp

/**
 * Observes Room tables in a way that doesn't crash the app when the observer
 * cannot be registered; registration is then retried with a backoff.
 */
internal class SafeRoomObservableProvider(
    private val database: RoomDatabase,
    private val scope: CoroutineScope
) {
    /**
     * Returns a [LiveData] that receives the result of [read] whenever [tableName]
     * is invalidated in the [InvalidationTracker].
     */
    fun <T : SyncItem> observeTable(tableName: String, read: () -> List<T>): LiveData<List<T>> {
        // The LiveData holds no value until the first invalidation of the table.
        val data: MutableLiveData<List<T>> = MutableLiveData()
        observeAndRetry(data, tableName, read)
        return data
    }

    private fun <T : SyncItem> observeAndRetry(
        data: MutableLiveData<List<T>>,
        tableName: String,
        read: () -> List<T>,
        maxRetries: Int = 3
    ) {
        try {
            // addObserver throws IllegalArgumentException for a table name it cannot resolve; this
            // is caught below instead of crashing.
            database.invalidationTracker.addObserver(
                object : InvalidationTracker.Observer(tableName) {
                    override fun onInvalidated(tables: MutableSet<String>) {
                        try {
                            // ensure we dont crash
                            if (database.isOpen) {
                                // postValue is used because onInvalidated may run off the main
                                // thread.
                                data.postValue(read().toMutableList())
                            }
                        } catch (e: SQLException) {
                            SdkLog.logException("SafeRoomObservableProvider.getObservable", e)
                        }
                    }
                }
            )
        } catch (e: IllegalArgumentException) {
            SdkLog.logException("SafeRoomObservableProvider.getObservable", e)

            // retry the get observable if it fails
            if (maxRetries > 0) {
                scope.launch {
                    val delay = retryIntervalMillis(retry = maxRetries)
                    SdkLog.logToBranch(
                        "SafeRoomObservableProvider.getObservable",
                        "Retrying with delay: $delay"
                    )
                    delay(delay)
                    // The retry registers on the same data instance, so the LiveData already
                    // returned starts receiving values once a retry succeeds.
                    observeAndRetry(data, tableName, read, maxRetries - 1)
                }
            }
        }
    }

    companion object {
        /**
         * Backoff delay with exponential time.
         */
        private fun retryIntervalMillis(retry: Int): Long {
            val backOff = 0.5
            val multiplier = 1000
            // Grows as retries are used up: retry 3 gives 500 ms, retry 2 about 1359 ms (500·e),
            // retry 1 about 3694 ms (500·e²).
            return (backOff * multiplier * exp((3 - retry).toDouble())).toLong()
        }
    }
}
