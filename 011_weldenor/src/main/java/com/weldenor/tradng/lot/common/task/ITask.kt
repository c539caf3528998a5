/*
 * Defines a task that is also a coroutine scope: it exposes name, state, messages, timing and mode
 * for reading, and can be started with an error callback and stopped.
 */
package com.weldenor.tradng.lot.common.task

import kotlin.time.Duration
import kotlin.time.Instant

import kotlinx.coroutines.CoroutineScope

interface ITask: CoroutineScope
{
    val name: String
    val state: TaskState
    val info: String
    val error: String
    val details: String
    val startTimestamp: Instant
    val stopTimestamp: Instant
    val duration: Duration
    val mode: TaskMode

    fun start(onError: (ITask, Throwable) -> Unit)

    fun stop()
}
