package com.weldenor.trading.lot.common.scheduler.trigger

import kotlin.time.Instant

/**
 * Выполняет задачу один раз в указанное время.
 * 
 * @property runAt момент времени для запуска
 */
class OneTimeTrigger(
    private val runAt: Instant
) : Trigger {
    
    /**
     * runAt equal to currentTime still runs. After that moment, null tells the caller to stop.
     */
    override fun getNextRunTime(currentTime: Instant): Instant? {
        // Если время ещё не пришло, возвращаем его
        return if (runAt >= currentTime) runAt else null
    }
}
