package com.weldenor.trading.lot.business.strategy

import mu.KLogger
import mu.KotlinLogging

/** Logger für dte4-Strategie-Diagnose. */
internal val logger: KLogger = KotlinLogging.logger {}
