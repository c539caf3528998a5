/*
 * Wraps a suspending signal-awaiting function; run suspends until that function yields a price
 * signal, then returns it.
 */
package com.weldenor.trading.lot.business.strategy

import kotlinx.coroutines.CoroutineScope

internal class SignalAwaitRunner(
    private val signalAwaiter: suspend () -> PriceSignal
) {
    suspend fun run(scope: CoroutineScope): PriceSignal {
        return signalAwaiter()
    }
}
