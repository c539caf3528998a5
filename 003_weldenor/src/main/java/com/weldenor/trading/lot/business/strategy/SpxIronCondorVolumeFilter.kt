/*
 * Creates a KotlinLogging logger that only code in this file can reach.
 */
package com.weldenor.trading.lot.business.strategy

import mu.KotlinLogging

private val logger = KotlinLogging.logger {}
