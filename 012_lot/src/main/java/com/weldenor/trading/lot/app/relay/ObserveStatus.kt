package com.weldenor.trading.lot.app.relay

import com.weldenor.trading.lot.business.strategy.TitanStrategy
import com.weldenor.trading.lot.relayclient.model.TitanParams

/** Observes the strategy state, emitting each value (+ the params) as a snapshot. */
internal suspend fun observeStatus(strategy: TitanStrategy, params: TitanParams) {
    // Suspends until cancelled, emitting every state with the same params.
    strategy.state.collect { st -> emitStatus(st, params) }
}
