package com.weldenor.trading.ib.tws.price

import io.github.oshai.kotlinlogging.KotlinLogging

/**
 * File-level logger for this file; no code in the file uses it.
 */
private val logger = KotlinLogging.logger {}
