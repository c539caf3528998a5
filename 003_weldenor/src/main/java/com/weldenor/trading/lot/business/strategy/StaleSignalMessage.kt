/*
 * Builds the stale-signal rejection text; the signal's age is measured when it is invoked.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.now

private class StaleSignalMessage(
    private val signal: PriceSignal,
) {
    operator fun invoke() = "MMS: Signal verworfen — Warmup/veraltet, Alter ${now() - signal.timestamp}"
}
