package com.weldenor.trading.lot.common.task

import java.util.UUID

/**
 * Unique identifier for a task.
 */
@JvmInline
value class TaskId(val value: String = UUID.randomUUID().toString())
