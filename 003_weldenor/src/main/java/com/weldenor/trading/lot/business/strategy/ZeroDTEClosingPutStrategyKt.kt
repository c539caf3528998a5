/*
 * Provides one package-level logger shared by the strategy's extension functions.
 */
package com.weldenor.trading.lot.business.strategy

import mu.KLogger
import mu.KotlinLogging

/**
 * KotlinLogging derives the logger name from this file's enclosing class.
 */
internal val logger: KLogger = KotlinLogging.logger {}
