package com.weldenor.trading.lot.common.task

/**
 * Priority levels for task execution.
 */
enum class TaskPriority {
  /**
   * Entries are listed from lowest to highest, so ordinal and compareTo follow this order.
   */
  LOW,

  NORMAL,

  HIGH,

  CRITICAL
}
