package com.weldenor.trading.lot.common.scheduler.trigger

import com.weldenor.trading.common.plus
import com.weldenor.trading.common.toLocalDate
import kotlin.time.DurationUnit
import kotlin.time.Instant
import kotlin.time.toDuration
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atTime
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime

/**
 * Выполняет задачу по расписанию: в определённое время в
 * определённые дни недели.
 * 
 * @property daysOfWeek дни недели для запуска (например, setOf(MONDAY, FRIDAY))
 * @property time время запуска (например, LocalTime(8, 50))
 * @property timeZone часовой пояс для интерпретации времени
 */
class CronTrigger(
    private val daysOfWeek: Set<DayOfWeek>,
    private val time: LocalTime,
    private val timeZone: TimeZone
) : Trigger {
    
    /**
     * The run instant equal to currentTime counts as due, because only a strictly earlier local
     * time moves it forward.
     */
    override fun getNextRunTime(currentTime: Instant): Instant {
        val now = currentTime.toLocalDateTime(timeZone)
        
        // Сегодня в указанное время
        var nextRunLocal = currentTime.toLocalDate(timeZone).atTime(time)
        
        // Если время уже прошло сегодня, переносим на завтра
        if (nextRunLocal < now) {
            // The loop below handles the weekday, so this step only gets the date past today.
            nextRunLocal = nextRunLocal.plus(1.toDuration(DurationUnit.DAYS))
        }
        
        // Ищем ближайший день недели из списка
        while (nextRunLocal.dayOfWeek !in daysOfWeek) {
            // If daysOfWeek is empty, this loop never ends. Otherwise it makes at most six more
            // steps.
            nextRunLocal = nextRunLocal.plus(1.toDuration(DurationUnit.DAYS))
        }
        
        // The local time is turned back into an instant in timeZone. Near a clock change, the
        // local time may be skipped or repeated.
        return nextRunLocal.toInstant(timeZone)
    }
}
