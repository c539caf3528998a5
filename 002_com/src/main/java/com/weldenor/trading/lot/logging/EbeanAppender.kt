/*
 * Stores each Logback event as a log entry in the database, then announces it through the event
 * manager. If any step throws, the same event goes to the wrapped appenders instead. Starting or
 * stopping this appender also starts or stops the wrapped ones.
 */
package com.weldenor.trading.lot.logging

import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.Appender
import ch.qos.logback.core.AppenderBase
import com.weldenor.trading.lot.business.entity.LogEntryDB
import com.weldenor.trading.lot.business.entity.UserDB
import com.weldenor.trading.lot.business.event.EventManager
import com.weldenor.trading.lot.business.event.impl.LogEntryCreatedEvent
import io.ebean.DB
import kotlin.time.toKotlinInstant

class EbeanAppender(
    val appenders: List<Appender<ILoggingEvent>>,
    val userProvider: () -> UserDB
) : AppenderBase<ILoggingEvent>() {

    override fun start() {
        super.start()
        appenders.forEach { it.start() }
    }

    override fun stop() {
        appenders.forEach { it.stop() }
        super.stop()
    }

    /**
     * The user provider runs for every event. If firing the event throws after the save succeeded,
     * the entry stays stored and the wrapped appenders also receive the event.
     */
    override fun append(event: ILoggingEvent) {
        try {
            val logEntry = LogEntryDB().also {
                it.level = event.level.levelStr
                it.message = event.formattedMessage
                it.timestamp = event.instant.toKotlinInstant()
                it.user = userProvider()
            }
            DB.save(logEntry)
            EventManager.fireEvent(LogEntryCreatedEvent(logEntry))
        } catch (e: Exception) {
            // Database unavailable: hand the event to the previously configured appenders
            appenders.forEach { it.doAppend(event) }
        }
    }
}
