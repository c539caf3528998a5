/*
 * Declares a private file-level logger through KotlinLogging.
 */
package com.weldenor.trading.lot.business.strategy

import mu.KotlinLogging

private val logger = KotlinLogging.logger {}
