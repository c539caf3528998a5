/*
 * Creates a private logger scoped to this file through KotlinLogging.
 */
package com.weldenor.trading.lot.business.strategy

import mu.KotlinLogging

private val logger = KotlinLogging.logger {}
