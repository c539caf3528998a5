/*
 * Holds a file-private logger whose name KotlinLogging derives from this file.
 */
package com.weldenor.trading.lot.business.strategy

import mu.KotlinLogging

private val logger = KotlinLogging.logger {}
