package com.weldenor.trading.lot.common.scheduler.trigger

import kotlin.time.DurationUnit
import kotlin.time.Instant
import kotlin.time.toDuration

/**
 * Выполняет задачу с фиксированным интервалом.
 * 
 * @property intervalSeconds интервал в секундах
 */
class IntervalTrigger(
    private val intervalSeconds: Long
) : Trigger {
    
    /**
     * The interval counts from currentTime, not from the previous run time. Zero returns
     * currentTime, and a negative value returns a moment in the past.
     */
    override fun getNextRunTime(currentTime: Instant): Instant {
        return currentTime + intervalSeconds.toDuration(DurationUnit.SECONDS)
    }
}
