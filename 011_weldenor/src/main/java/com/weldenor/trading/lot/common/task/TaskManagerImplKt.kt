/*
 * Builds a short log label for a task from its name and id.
 */
package com.weldenor.trading.lot.common.task

/**
 * Only the first 8 id characters are used, so "Sync" with id "1a2b3c4d-…" becomes "Sync#1a2b3c4d".
 */
internal val ITask.logLabel: String
  get() = "$name#${id.value.take(8)}"
