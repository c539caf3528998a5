package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.desk.Market
import kotlinx.coroutines.flow.FlowCollector

/**
 * A null value casts cleanly and yields true; a non-Market value throws ClassCastException.
 */
class MagicMahomesViewHealthyCollector<T>(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        // Emits true when the market is missing or not healthy.
        downstream.emit(
            value = (value as Market?)?.healthy != true,
        )
    }
}
