/*
 * Sets up only a private logger, visible just within this file.
 */
package com.weldenor.trading.lot.business.strategy

import mu.KotlinLogging

private val logger = KotlinLogging.logger {}
