/*
 * Runs only the last action of a burst once the stream stays quiet for the timeout. Actions go
 * into a shared flow that is debounced and collected on the main scope. The collector invokes each
 * surviving action and then emits Unit downstream.
 */
package io.branch.search

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.launchIn

internal class DebouncedTrigger(private val timeout: () -> Long) {
    /**
     * With a buffer of 100 and DROP_OLDEST, emitting never suspends, and dropping old actions
     * costs nothing because debounce keeps only the newest.
     */
    val events = MutableSharedFlow<() -> Unit>(
        extraBufferCapacity = 100,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    init {
        // The timeout lambda is called again for each event, so a change in its value affects
        // later bursts.
        DebouncedFlow(events.debounce { timeout() })
            .launchIn(CoroutineScopes.mainScope())
    }

    private class DebouncedFlow(private val flow: Flow<() -> Unit>) : Flow<Unit> {
        override suspend fun collect(collector: FlowCollector<Unit>) {
            flow.collect(DebounceCollector(collector))
        }

        private class DebounceCollector(
            private val collector: FlowCollector<Unit>
        ) : FlowCollector<() -> Unit> {
            override suspend fun emit(value: () -> Unit) {
                value()
                collector.emit(Unit)
            }
        }
    }
}
