package com.weldenor.trading.lot.common.scheduler.trigger

import com.weldenor.trading.common.plus
import com.weldenor.trading.common.toLocalDate
import kotlin.time.DurationUnit
import kotlin.time.Instant
import kotlin.time.toDuration
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atTime
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime

/**
 * Выполняет задачу каждый день в определённое время.
 * 
 * @property time время запуска (например, LocalTime(7, 0) для 07:00)
 * @property timeZone часовой пояс для интерпретации времени
 */
class DailyTrigger(
    private val time: LocalTime,
    private val timeZone: TimeZone
) : Trigger {
    
    /**
     * Example: at 07:30 with time 07:00, today's 07:00 is earlier, so the result is tomorrow's
     * 07:00. At exactly 07:00 the result is now.
     */
    override fun getNextRunTime(currentTime: Instant): Instant {
        val now = currentTime.toLocalDateTime(timeZone)
        
        // Сегодня в указанное время
        var nextRunLocal = currentTime.toLocalDate(timeZone).atTime(time)
        
        // Если время уже прошло, переносим на завтра
        if (nextRunLocal < now) {
            // The day is added to the local date-time, so the result stays at the same wall-clock
            // time in timeZone.
            nextRunLocal = nextRunLocal.plus(1.toDuration(DurationUnit.DAYS))
        }
        
        // Conversion uses timeZone, matching the zone used to read currentTime.
        return nextRunLocal.toInstant(timeZone)
    }
}
