package io.branch.search

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The SDK's shared coroutine scopes. Each has a SupervisorJob, so one failed task does not cancel
 * the others.
 */
internal object CoroutineScopes {
    private val main = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val default = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val io = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @JvmStatic
    fun mainScope(): CoroutineScope = main

    @JvmStatic
    fun defaultScope(): CoroutineScope = default

    @JvmStatic
    fun ioScope(): CoroutineScope = io

    /** The scope for SDK work; callers choose the dispatcher at launch. */
    @JvmStatic
    fun scope(): CoroutineScope = default

    /** The scope that job services run their work in. */
    @JvmStatic
    fun sdkScope(): CoroutineScope = default

    @JvmStatic
    fun sdkContext(): CoroutineContext = Dispatchers.IO

    /** Local searches read the bundle databases, so they run on the IO dispatcher. */
    @JvmStatic
    fun searchDispatcher(): CoroutineContext = Dispatchers.IO

    /** Runs the block on the main thread, where LiveData observers must be attached. */
    @JvmStatic
    fun launch(block: () -> Unit): Job = main.launch { block() }
}
