/*
 * Holds the module-wide logger that checkPreConditions uses to warn about missing market data.
 */
package com.weldenor.trading.lot.business.strategy

import mu.KotlinLogging

internal val logger = KotlinLogging.logger {}
