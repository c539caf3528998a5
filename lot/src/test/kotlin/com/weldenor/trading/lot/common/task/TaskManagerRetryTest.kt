/*
 * Runs small AbstractTask subclasses through a TaskManagerImpl. Flaky fails its first few runs
 * under a fixed retry policy of 10 ms. Blocking holds a sequential slot until the test releases
 * it. Each test follows the task's state flow to a terminal state within five seconds and then
 * shuts the manager down.
 */
package com.weldenor.trading.lot.common.task

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class TaskManagerRetryTest {
    private class Flaky(private val failures: Int, attempts: Int) :
        AbstractTask("flaky", retryPolicy = RetryPolicy.Fixed(attempts, 10.milliseconds)) {
        var runs = 0
        override suspend fun execute(context: TaskContext) {
            runs++
            if (runs <= failures) error("run $runs failed")
        }
    }

    private fun runToEnd(task: Flaky): TaskState = runBlocking {
        val manager = TaskManagerImpl()
        manager.submit(task)
        // A FAILED terminal state counts as the end only once runs has reached maxAttempts, so a
        // failure between retries is not taken as the result. For example, with failures 5 and
        // attempts 2, a FAILED state after run 1 is skipped, and the one after run 2 is accepted.
        withTimeout(5.seconds) { task.state.first { it.isTerminal && (it.status != TaskStateEnum.FAILED || task.runs >= task.retryPolicy.maxAttempts) } }
            .also { manager.shutdown(1.seconds) }
    }

    @Test
    fun `a failed run is retried and the task then finishes`() {
        val task = Flaky(failures = 1, attempts = 3)
        assertEquals(TaskStateEnum.FINISHED, runToEnd(task).status)
        // One failed run followed by one successful run makes two runs.
        assertEquals(2, task.runs)
    }

    private class Blocking(private val release: CompletableDeferred<Unit>) :
        AbstractTask("blocking", executionMode = ExecutionMode.Sequential) {
        val started = CompletableDeferred<Unit>()
        override suspend fun execute(context: TaskContext) {
            started.complete(Unit)
            release.await()
        }
    }

    @Test
    fun `a task cancelled while it waits for its turn ends as cancelled`() = runBlocking {
        val manager = TaskManagerImpl()
        val release = CompletableDeferred<Unit>()
        val first = Blocking(release)
        val waiting = Blocking(release)
        manager.submit(first)
        // The test waits until the first task is running, so that the second one is queued behind
        // it in sequential mode.
        withTimeout(5.seconds) { first.started.await() }
        manager.submit(waiting)

        manager.cancel(waiting.id)

        assertEquals(TaskStateEnum.CANCELLED, withTimeout(5.seconds) { waiting.state.first { it.isTerminal } }.status)
        // Releasing the first task lets it finish, so that shutdown does not wait on a task that
        // is still blocked.
        release.complete(Unit)
        manager.shutdown(1.seconds)
    }

    @Test
    fun `the task fails for good after its last attempt`() {
        val task = Flaky(failures = 5, attempts = 2)
        val state = runToEnd(task)
        assertEquals(TaskStateEnum.FAILED, state.status)
        // The state's error is the message thrown by the last run.
        assertEquals("run 2 failed", state.error)
        assertEquals(2, task.runs)
    }
}
