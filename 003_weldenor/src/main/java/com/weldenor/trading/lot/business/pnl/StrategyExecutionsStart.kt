/*
 * Emits exactly one Unit to the given collector and returns after that emission completes.
 */
package com.weldenor.trading.lot.business.pnl

import kotlinx.coroutines.flow.FlowCollector

internal class StrategyExecutionsStart {
    suspend operator fun invoke(collector: FlowCollector<Unit>) {
        collector.emit(Unit)
    }
}
