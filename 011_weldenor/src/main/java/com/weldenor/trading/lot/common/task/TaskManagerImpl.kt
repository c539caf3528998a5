package com.weldenor.trading.lot.common.task

import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import com.weldenor.trading.lot.common.task.impl.ManagedTask
import com.weldenor.trading.lot.common.task.impl.MutexManager
import com.weldenor.trading.lot.common.task.impl.TaskContextImpl
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.pow
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import mu.KotlinLogging

/**
 * Main implementation of [ITaskManager].
 *
 * Features:
 * - Task registration with lifecycle management
 * - Per-task mutexes for concurrency control
 * - Retry policies with exponential backoff
 * - Progress tracking and real-time state observation
 * - Cooperative cancellation
 * - Graceful shutdown with a timeout
 * - Automatic cleanup of completed tasks
 *
 * @param config Configuration for the task manager
 * @param dispatcher Dispatcher for task execution
 */
class TaskManagerImpl(
    private val config: TaskManagerConfig = TaskManagerConfig(),
    dispatcher: CoroutineDispatcher = Dispatchers.IO,
) : ITaskManager {

    /**
     * SupervisorJob keeps one task's failure from cancelling the other tasks in this scope. Only
     * shutdown's scope.cancel() stops them all together.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcher + catchWithLogging())

    private val managedTasks = ConcurrentHashMap<TaskId, ManagedTask>()

    private val _tasks = MutableStateFlow<List<TaskSnapshot>>(emptyList())
    override val tasks: StateFlow<List<TaskSnapshot>> = _tasks.asStateFlow()

    private val _events = MutableSharedFlow<TaskEvent>(extraBufferCapacity = 64)
    override val events: SharedFlow<TaskEvent> = _events.asSharedFlow()

    private val _isShuttingDown = MutableStateFlow(false)
    override val isShuttingDown: StateFlow<Boolean> = _isShuttingDown.asStateFlow()

    private val mutexManager = MutexManager()

    override fun submit(task: ITask): TaskId {
        // The shutdown check and the insert are not one atomic step. A submit racing with shutdown
        // can still insert and launch.
        if (_isShuttingDown.value) {
            throw IllegalStateException(
                "TaskManager is shutting down, cannot submit new tasks"
            )
        }

        val managedTask = ManagedTask(task = task)
        // A second submit with the same id replaces the map entry. The earlier job is not
        // cancelled here and is no longer reachable through cancel(taskId).
        managedTasks[task.id] = managedTask

        logger.info(
            "Task ${task.logLabel} submitted " +
            "(${task.lifecycle}, ${task.executionMode}, " +
            "priority ${task.priority})"
        )
        emitEvent(TaskEvent.Submitted(task.id, task.name))
        updateTasksFlow()

        scheduleTask(managedTask)

        return task.id
    }

    private fun scheduleTask(managedTask: ManagedTask) {
        managedTask.job = scope.launch {
            executeTask(managedTask)
        }
    }

    /**
     * Executes a task through all of its runs.
     *
     * A single run is one pass through [runWithRetries] (retried per the task's [ITask.retryPolicy])
     * while holding the task's mutex; [ExecutionMode.Parallel] tasks take no mutex. A finished or
     * failed run normally ends the task, but a [TaskLifecycle.CONTINUOUS] task is run again unless
     * the run was cancelled, cancellation was requested, or the manager is shutting down. A
     * CONTINUOUS task that finishes early is reported as an error and a [TaskEvent.Failed].
     * The pause between runs doubles up to [CONTINUOUS_MAX_RESTART_DELAY] and is reset after a
     * run that lasted at least [CONTINUOUS_HEALTHY_RUN].
     */
    private suspend fun executeTask(managedTask: ManagedTask) {
        val task = managedTask.task

        // A task that is not an AbstractTask stays in the map in its initial state. It never
        // reaches cleanup, because this return skips it.
        if (task !is AbstractTask) {
            logger.error("Task ${task.logLabel} is not an AbstractTask, cannot execute")
            return
        }

        val context = TaskContextImpl(
            task = task,
            onStateUpdate = { updateTasksFlow() }
        )

        // Sequential tasks all share one key, so they run one at a time. MutexGroup tasks
        // serialize only within their named group.
        val mutexName = when (val mode = task.executionMode) {
            is ExecutionMode.Parallel -> null      // Opt-out: execute concurrently, no lock
            is ExecutionMode.Sequential -> SEQUENTIAL_MUTEX
            is ExecutionMode.MutexGroup -> mode.mutex
        }

        var restartDelay = CONTINUOUS_RESTART_DELAY
        while (true) {
            val runStartedAt = Clock.System.now()
            val completedNaturally = try {
                mutexManager.withMutex(mutexName) {
                    runWithRetries(managedTask, task, context)
                }
            } catch (e: kotlinx.coroutines.CancellationException) {
                task.updateState {
                    it.copy(TaskStateEnum.CANCELLED, stoppedAt = Clock.System.now())
                }
                updateTasksFlow()
                emitEvent(TaskEvent.Cancelled(task.id))
                task.onCancel()
                throw e
            }

            // A cancelled run always ends the task.
            if (completedNaturally == RunOutcome.CANCELLED) break

            if (task.lifecycle != TaskLifecycle.CONTINUOUS ||
                _isShuttingDown.value || task.isCancellationRequested()
            ) break

            // CONTINUOUS: run the task again after a growing pause. A run that lasted long
            // enough counts as healthy — its end restarts the backoff from scratch.
            restartDelay = if (Clock.System.now() - runStartedAt >= CONTINUOUS_HEALTHY_RUN) {
                CONTINUOUS_RESTART_DELAY
            } else {
                (restartDelay * 2).coerceAtMost(CONTINUOUS_MAX_RESTART_DELAY)
            }
            // A CONTINUOUS task that returned normally is reported as a Failed event with
            // willRetry true, which sets it apart from a run that used up its retries.
            if (completedNaturally == RunOutcome.FINISHED) {
                // Report the early finish to the observer like an error.
                logger.error(
                    "Task ${task.logLabel} returned although declared ${TaskLifecycle.CONTINUOUS.name}, " +
                        "restarting in $restartDelay"
                )
                emitEvent(TaskEvent.Failed(
                    taskId = task.id,
                    error = IllegalStateException(CONTINUOUS_RETURNED),
                    willRetry = true
                ))
            } else {
                logger.error("Task ${task.logLabel} stopped, restarting in $restartDelay")
            }
            // During the pause the state stays RUNNING with a message. This keeps a restarting
            // CONTINUOUS task out of the terminal set that shutdown and cleanup look for.
            task.updateState {
                it.copy(
                    status = TaskStateEnum.RUNNING,
                    statusMessage = "Restarting in $restartDelay",
                    error = if (completedNaturally == RunOutcome.FINISHED) CONTINUOUS_RETURNED else it.error,
                    stoppedAt = null
                )
            }
            updateTasksFlow()
            // The Retrying event here carries the attempt count of the run that just ended, before
            // it is reset to 1.
            emitEvent(TaskEvent.Retrying(task.id, managedTask.attempt, restartDelay))
            try {
                delay(restartDelay)
            } catch (e: kotlinx.coroutines.CancellationException) {
                task.updateState {
                    it.copy(TaskStateEnum.CANCELLED, stoppedAt = Clock.System.now())
                }
                updateTasksFlow()
                emitEvent(TaskEvent.Cancelled(task.id))
                task.onCancel()
                throw e
            }
            // cancel() sets the task's flag and cancels the job from a separate coroutine. A
            // request that lands while this pause finishes is caught here, before the next run
            // starts.
            if (task.isCancellationRequested()) break

            // A fresh run gets a fresh retry budget.
            managedTask.attempt = 1
        }

        // Pruning runs only when a task's execution ends, so the map can exceed the limit between
        // task ends.
        cleanupCompletedTasks()
    }

    /** How a single pass of a task's run ended. */
    private enum class RunOutcome {
        /** [ITask.execute] returned on its own. */
        FINISHED,

        /** All attempts were used without success (error already recorded and reported). */
        FAILED,

        /** The coroutine was cooperatively cancelled (already recorded and reported). */
        CANCELLED,
    }

    /**
     * Runs a task through all of its attempts — one run of the task.
     *
     * A failed attempt is retried per the task's [ITask.retryPolicy]; the error is reported to
     * [ITask.onError] and the state flows either way. A cancellation ends the run too, but it is
     * **not** an error and is never retried.
     */
    private suspend fun runWithRetries(
        managedTask: ManagedTask,
        task: AbstractTask,
        context: TaskContext,
    ): RunOutcome {
        // The attempt counter lives on managedTask and survives across loop passes. Only a
        // CONTINUOUS restart resets it to 1.
        while (managedTask.attempt <= task.retryPolicy.maxAttempts) {
            try {
                // A retried attempt starts with a cleared cancellation flag.
                if (managedTask.attempt > 1) {
                    // Clearing the flag only on retries keeps a cancel requested before the first
                    // attempt visible to the task.
                    task.resetCancellation()
                }

                task.setState(TaskState(status = TaskStateEnum.RUNNING, startedAt = Clock.System.now()))
                updateTasksFlow()
                emitEvent(TaskEvent.Started(task.id))

                logger.info(
                    "Task ${task.logLabel} started" +
                        if (managedTask.attempt > 1) " (attempt ${managedTask.attempt}/${task.retryPolicy.maxAttempts})" else ""
                )

                task.onStart()
                task.execute(context)

                task.updateState {
                    it.copy(
                        status = TaskStateEnum.FINISHED,
                        stoppedAt = Clock.System.now(),
                        progress = 1f
                    )
                }
                updateTasksFlow()
                emitEvent(TaskEvent.Completed(task.id))
                logger.info("Task ${task.logLabel} finished after ${task.state.value.duration}")
                task.onComplete()
                return RunOutcome.FINISHED
            } catch (e: kotlinx.coroutines.CancellationException) {
                // Cooperative cancellation — recorded and reported here, not re-thrown.
                task.updateState {
                    it.copy(TaskStateEnum.CANCELLED, stoppedAt = Clock.System.now())
                }
                updateTasksFlow()
                emitEvent(TaskEvent.Cancelled(task.id))
                logger.info("Task ${task.logLabel} cancelled after ${task.state.value.duration}")
                task.onCancel()
                return RunOutcome.CANCELLED
            } catch (e: Throwable) {
                // The last allowed attempt reports willRetry = false. With maxAttempts 3, attempts
                // 1 and 2 retry and attempt 3 ends the run as FAILED.
                val willRetry = managedTask.attempt < task.retryPolicy.maxAttempts

                task.updateState {
                    it.copy(
                        status = TaskStateEnum.FAILED,
                        stoppedAt = Clock.System.now(),
                        error = e.message,
                        stackTrace = e.stackTraceToString()
                    )
                }
                updateTasksFlow()
                emitEvent(TaskEvent.Failed(task.id, e, willRetry))
                task.onError(e)

                if (willRetry) {
                    val delay = calculateRetryDelay(task.retryPolicy, managedTask.attempt)
                    managedTask.attempt++

                    emitEvent(TaskEvent.Retrying(task.id, managedTask.attempt, delay))
                    updateTasksFlow()

                    logger.info(
                        "Task ${task.logLabel} failed, retrying in $delay " +
                            "(attempt ${managedTask.attempt}/${task.retryPolicy.maxAttempts})"
                    )

                    try {
                        delay(delay)
                    } catch (ce: kotlinx.coroutines.CancellationException) {
                        task.updateState {
                            it.copy(TaskStateEnum.CANCELLED, stoppedAt = Clock.System.now())
                        }
                        updateTasksFlow()
                        emitEvent(TaskEvent.Cancelled(task.id))
                        logger.info("Task ${task.logLabel} cancelled after ${task.state.value.duration}")
                        task.onCancel()
                        return RunOutcome.CANCELLED
                    }
                } else {
                    logger.error(
                        "Task ${task.logLabel} failed after ${managedTask.attempt} attempts",
                        e
                    )
                    return RunOutcome.FAILED
                }
            }
        }
        // This is reached only when the loop never runs, for example when maxAttempts is below the
        // current attempt (such as 0).
        return RunOutcome.FAILED
    }

    private fun calculateRetryDelay(policy: RetryPolicy, attempt: Int): Duration {
        return when (policy) {
            is RetryPolicy.None -> Duration.ZERO
            is RetryPolicy.Fixed -> policy.delay
            is RetryPolicy.Exponential -> {
                // The first attempt waits initialDelay. With initialDelay 1s and multiplier 2,
                // attempt 3 waits 1s * 2^2 = 4s, and the result is capped at maxDelay.
                val multiplier = policy.multiplier.pow((attempt - 1).toDouble())
                val delay = policy.initialDelay * multiplier
                minOf(delay, policy.maxDelay)
            }
        }
    }

    private fun cleanupCompletedTasks() {
        val completedTasks = managedTasks.values
            .filter { it.task.state.value.isTerminal }
            .sortedBy { it.task.state.value.stoppedAt }

        // With maxCompletedTasks 10 and 13 terminal tasks, the 3 with the earliest stoppedAt are
        // removed. Tasks that are still active are never removed.
        if (completedTasks.size > config.maxCompletedTasks) {
            val toRemove = completedTasks.take(completedTasks.size - config.maxCompletedTasks)
            toRemove.forEach { managedTasks.remove(it.task.id) }
            updateTasksFlow()
        }
    }

    override fun cancel(taskId: TaskId) {
        val managedTask = managedTasks[taskId] ?: return
        logger.info("Task ${managedTask.task.logLabel} cancellation requested")
        // This returns at once. The flag is set before the job is cancelled, so a task that polls
        // the flag can stop on its own first.
        scope.launch {
            managedTask.task.cancel()
            managedTask.job?.cancel()
        }
    }

    override fun cancelAll() {
        val running = managedTasks.values.filter { !it.task.state.value.isTerminal }
        logger.info(
            "Cancellation requested for all tasks (${running.size} still running: " +
                running.joinToString { it.task.logLabel } + ")"
        )
        // Every entry gets a launch here, including terminal ones, where both cancel calls run
        // anyway.
        managedTasks.values.forEach { managedTask ->
            scope.launch {
                managedTask.task.cancel()
                managedTask.job?.cancel()
            }
        }
    }

    override fun getTask(taskId: TaskId): ITask? {
        return managedTasks[taskId]?.task
    }

    override fun getTaskState(taskId: TaskId): TaskState? {
        return managedTasks[taskId]?.task?.state?.value
    }

    override suspend fun shutdown(timeout: Duration) {
        logger.info("TaskManager shutdown initiated with timeout $timeout")
        _isShuttingDown.value = true
        emitEvent(TaskEvent.ShutdownInitiated())

        cancelAll()

        // Coroutine cancellation is cooperative, so wait only up to the timeout for all
        // tasks to reach a terminal state instead of hanging the whole shutdown.
        val allTerminated = withTimeoutOrNull(timeout) {
            // This polls every 100 ms. The loop ends only when no task remains non-terminal, or
            // when the timeout expires and null comes back.
            while (managedTasks.values.any { !it.task.state.value.isTerminal }) {
                delay(100)
            }
        }

        if (allTerminated == null) {
            val stuck = managedTasks.values.filter { !it.task.state.value.isTerminal }
            logger.warn(
                "TaskManager shutdown timeout after $timeout — force-cancelling " +
                    "${stuck.size} task(s): " +
                    stuck.joinToString {
                        "${it.task.logLabel} (${it.task.state.value.status})"
                    }
            )
        }

        // The scope is cancelled whether or not every task finished. After this, submit keeps
        // failing because the shutting-down flag is never cleared.
        scope.cancel()
        mutexManager.clear()
        logger.info("TaskManager shutdown complete")
    }

    private fun updateTasksFlow() {
        val snapshots = managedTasks.values
            .map { it.toSnapshot() }
            .sortedWith(
                compareBy<TaskSnapshot> { it.state.isTerminal }
                    .thenByDescending { it.priority }
                    .thenBy { it.state.startedAt }
            )
        // The whole list is rebuilt and replaced on each change, so observers always see a full,
        // consistent snapshot.
        _tasks.value = snapshots
    }

    /**
     * tryEmit never suspends. With no subscribers the event is dropped. If a slow subscriber has
     * filled the 64-slot buffer, tryEmit returns false and the event is lost, so the caller is
     * never blocked.
     */
    private fun emitEvent(event: TaskEvent) {
        _events.tryEmit(event)
    }

    companion object {
        private val logger = KotlinLogging.logger {}

        /** Mutex key shared by all [ExecutionMode.Sequential] tasks. */
        private const val SEQUENTIAL_MUTEX = "__sequential__"

        /** First pause before a CONTINUOUS task is restarted. */
        private val CONTINUOUS_RESTART_DELAY = 5.seconds

        /** Upper bound for the exponential restart backoff of a failing CONTINUOUS task. */
        private val CONTINUOUS_MAX_RESTART_DELAY = 5.minutes

        /** A CONTINUOUS run that lived at least this long counts as healthy and resets the backoff. */
        private val CONTINUOUS_HEALTHY_RUN = 1.minutes

        /** Error text reported for a CONTINUOUS run that returned although declared CONTINUOUS. */
        private const val CONTINUOUS_RETURNED = "Continuous task returned unexpectedly"
    }
}
