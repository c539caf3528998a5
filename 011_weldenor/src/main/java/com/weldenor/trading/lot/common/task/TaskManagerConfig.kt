package com.weldenor.trading.lot.common.task

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * Configuration for [TaskManager].
 *
 * @property maxCompletedTasks Maximum number of completed/failed tasks to keep in memory. (default: 100)
 * @property defaultShutdownTimeout Default timeout for graceful shutdown. (default: 30 seconds)
 */
data class TaskManagerConfig(
  val maxCompletedTasks: Int = 100,
  val defaultShutdownTimeout: Duration = 30.seconds
)
