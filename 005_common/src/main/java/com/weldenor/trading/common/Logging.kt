/*
 * Sets the logback root logger's level from a string and does nothing when the string is null.
 */
package com.weldenor.trading.common

import ch.qos.logback.classic.Level
import ch.qos.logback.classic.Logger
import ch.qos.logback.classic.LoggerContext
import org.slf4j.LoggerFactory

fun configureLogging(logLevel: String?) {
    if (logLevel == null) {
        return
    }

    // The cast requires logback to be the bound SLF4J backend.
    val loggerContext = LoggerFactory.getILoggerFactory() as LoggerContext
    val logger: Logger = loggerContext.exists(org.slf4j.Logger.ROOT_LOGGER_NAME)
    val level: Level = Level.toLevel(logLevel, null)
    logger.setLevel(level)
}
