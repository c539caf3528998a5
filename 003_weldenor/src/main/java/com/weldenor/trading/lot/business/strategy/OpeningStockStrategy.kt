/*
 * Declares a private KotlinLogging logger scoped to this file.
 */
package com.weldenor.trading.lot.business.strategy

import mu.KotlinLogging

private val logger = KotlinLogging.logger {}
