/*
 * Holds the latest value of type T in a state flow and lets callers observe updates on the given
 * scope. Before the first update the state is Empty, so current returns null and collectors
 * receive nothing. Closing cancels every observer job started through collect.
 */
package io.branch.search

import java.io.Closeable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

internal class ScopedStateHolder<T>(private val scope: CoroutineScope) : Closeable {

    sealed class ScopedState<T> {
        class Empty<T>() : ScopedState<T>()
        data class Update<T>(val status: T) : ScopedState<T>()
    }

    private val state = MutableStateFlow<ScopedState<T>>(ScopedState.Empty())
    private val jobs = mutableListOf<Job>()
    fun current() = when (val it = state.value) { is ScopedState.Empty -> null; is ScopedState.Update -> it.status }
    /**
     * StateFlow skips a value equal to the current one, and Update is a data class, so calling
     * update twice with an equal value notifies collectors only once.
     */
    fun collect(block: (T) -> Unit) = state
        . onEach { if (it is ScopedState.Update) { block(it.status) } }
        . launchIn(scope)
        . also { jobs.add(it) }
    fun update(value: T) { state.value = ScopedState.Update(value) }
    override fun close() { jobs.forEach { it.cancel() } }
}
