package com.weldenor.trading.lot.business.strategy

import mu.KotlinLogging

/**
 * Logger is private to this file, so log lines from here carry this file's own logger name.
 */
private val logger = KotlinLogging.logger {}
