package com.weldenor.trading.lot.common.scheduler.job

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers

/**
 * A unit of work for an executor. A job that may not run concurrently is skipped while a run
 * with the same id is still active.
 */
class Job(
    val jobId: String,
    val callback: suspend () -> Unit,
    val dispatcher: CoroutineContext = Dispatchers.Default,
    val runConcurrently: Boolean = false,
)
