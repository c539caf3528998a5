/*
 * Reports a disturbed waiting phase: it logs a warning with the reason, then sets the strategy's
 * message to BarFeedInterrupted with the same reason.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.lot.business.strategy.state.MmsMessage
import kotlinx.coroutines.flow.update

private class WaitingInterruptedLogger(
    private val strategy: MMSStrategy,
) {
    operator fun invoke(reason: String) {
        MMSStrategy.logger.warn { "MMS: Wartephase gestört ($reason) — Signalautomat wird mit frischen Bars neu aufgebaut" }
        strategy.state.update { it.copy(message = MmsMessage.BarFeedInterrupted(reason)) }
    }
}
