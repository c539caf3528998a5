/*
 * Maps each configuration state from the source to whether its streaming mode masks balances,
 * emitting one Boolean per upstream state, repeats included.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.config.PreConfiguration
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class MaskedBalanceFlow(private val source: Flow<PreConfiguration.ConfigState>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect { state ->
            collector.emit(state.streamingMode.masksBalance)
        }
    }
}
