package com.weldenor.trading.lot.common.task

import com.weldenor.trading.lot.app.lifecycle.AppLifecycle
import com.weldenor.trading.lot.common.lifecycle.AppCloseable

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * Central task execution manager.
 *
 * For detailed API documentation, see [ITaskManager].
 *
 * All calls are forwarded to a single [TaskManagerImpl] instance.
 */
object TaskManager : ITaskManager, AppCloseable {

  /**
   * Every call on this object is forwarded to this single instance, so all callers share one task
   * list and event stream.
   */
  internal val delegate = TaskManagerImpl()

  init {
    // Registered on first access to the object, so the app lifecycle can call close on exit.
    AppLifecycle.register(this)
  }

  /**
   * Getters read the delegate's flows on each access rather than caching them.
   */
  override val tasks: StateFlow<List<TaskSnapshot>> get() = delegate.tasks

  override val events: SharedFlow<TaskEvent> get() = delegate.events

  /**
   * Observable flag indicating whether the manager is in shutdown mode.
   */
  override val isShuttingDown: StateFlow<Boolean> get() = delegate.isShuttingDown

  override fun submit(task: ITask): TaskId = delegate.submit(task)

  override fun cancel(taskId: TaskId) = delegate.cancel(taskId)

  override fun cancelAll() = delegate.cancelAll()

  override fun getTask(taskId: TaskId): ITask? = delegate.getTask(taskId)

  override fun getTaskState(taskId: TaskId): TaskState? = delegate.getTaskState(taskId)

  override suspend fun shutdown(timeout: Duration) = delegate.shutdown(timeout)

  // Blocks until shutdown finishes or the 30-second timeout passes.
  override fun close() {
    // runBlocking ties up the calling thread until shutdown returns, so calling close from a
    // coroutine blocks its thread.
    runBlocking {
      // Uses a fixed 30 seconds, not a value from TaskManagerConfig.
      delegate.shutdown(30.seconds)
    }
  }
}
