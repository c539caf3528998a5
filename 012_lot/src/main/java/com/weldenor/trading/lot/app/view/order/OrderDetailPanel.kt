/*
 * Creates a private KotlinLogging logger for this file's top-level code.
 */
package com.weldenor.trading.lot.app.view.order

import mu.KLogger
import mu.KotlinLogging

private val logger: KLogger = KotlinLogging.logger {}
