package com.weldenor.trading.lot.business.pnl

import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits a single [Unit] when collection starts.
 */
private class ObserveTradeOnStart {
    /**
     * Emits exactly once per collection.
     */
    suspend fun FlowCollector<Unit>.invoke() {
        emit(Unit)
    }
}
