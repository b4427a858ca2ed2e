/*
 * Exposes one shared dispatcher, running on the main scope, for queuing Refreshable callbacks.
 */
package io.branch.search

internal object CallbackHub {
    private val dispatcher = EventDispatcher(CoroutineScopes.mainScope())
    @JvmStatic
    fun startCollecting() = dispatcher.startCollecting()
    @JvmStatic
    fun enqueue(callback: Refreshable) = dispatcher.enqueue(callback)
}
