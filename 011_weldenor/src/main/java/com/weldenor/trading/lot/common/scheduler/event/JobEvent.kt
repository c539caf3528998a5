/*
 * Records one job run's outcome: id, status, time and any exception.
 */
package com.weldenor.trading.lot.common.scheduler.event

import kotlin.time.Instant

data class JobEvent(val jobId: String, val status: JobStatus, val timestamp: Instant, val exception: Exception? = null)
