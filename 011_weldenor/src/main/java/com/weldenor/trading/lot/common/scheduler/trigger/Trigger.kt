package com.weldenor.trading.lot.common.scheduler.trigger

import kotlin.time.Instant

/**
 * Триггер определяет, когда запускать задачу.
 */
interface Trigger {
    /**
     * Вычисляет следующее время запуска.
     * 
     * @param currentTime текущее время
     * @return следующее время запуска, или null если задачу больше не нужно запускать
     */
    fun getNextRunTime(currentTime: Instant): Instant?
}
