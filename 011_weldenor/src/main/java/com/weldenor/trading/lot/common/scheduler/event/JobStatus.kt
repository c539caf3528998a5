/*
 * The two outcomes a job run can end with.
 */
package com.weldenor.trading.lot.common.scheduler.event

enum class JobStatus {
    SUCCESS, ERROR
}
