/*
 * Swaps the root logger's appenders for one database appender that keeps the removed ones as its
 * fallback, so log output goes to the database while saving works.
 */
package com.weldenor.trading.lot.logging

import ch.qos.logback.classic.LoggerContext
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.Appender
import com.weldenor.trading.lot.business.entity.UserDB
import org.slf4j.Logger
import org.slf4j.LoggerFactory

fun reconfigureLoggingToDB(userProvider: () -> UserDB) {
    val loggerContext = LoggerFactory.getILoggerFactory() as LoggerContext
    val rootLogger = LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME) as ch.qos.logback.classic.Logger
    val appenders: List<Appender<ILoggingEvent>> = rootLogger.iteratorForAppenders().asSequence().toList()
    // Detaching stops the old appenders here. They run again only because the database appender's
    // start starts each of them.
    rootLogger.detachAndStopAllAppenders()

    val dbAppender = EbeanAppender(appenders, userProvider)
    dbAppender.context = loggerContext
    dbAppender.name = "DBAppender"
    dbAppender.start()
    rootLogger.addAppender(dbAppender)
}
