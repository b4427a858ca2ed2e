/*
 * Queues Refreshable callbacks from any caller and runs their refresh one at a time, in order, in
 * the given scope. Nothing runs until startCollecting is called. close stops both the collector
 * and the queue.
 */
package io.branch.search

import java.io.Closeable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

internal class EventDispatcher(private val scope: CoroutineScope) : Closeable {

    /**
     * Holds at most 100 pending callbacks. When it is full, enqueue returns false instead of
     * suspending.
     */
    private var queue = Channel<Refreshable>(100)

    private var collectJob: Job? = null

    fun startCollecting() {
        // A flow from consumeAsFlow can be collected only once, so call this a single time. If a
        // refresh throws, collection ends.
        collectJob = queue.consumeAsFlow().onEach { callback ->
            callback.refresh()
        }.launchIn(scope)
    }

    fun enqueue(callback: Refreshable) = queue.trySend(callback).isSuccess

    override fun close() {
        collectJob?.cancel()
        // Once the queue is closed, trySend fails, so enqueue returns false.
        queue.close()
    }
}
