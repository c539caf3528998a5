/*
 * Maps each strategy state to its running flag by wrapping the downstream collector. Each collect
 * starts a new collection of the source, and equal flags in a row are all passed on.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class FourtyFiveDTEViewRunningFlow(
    private val source: Flow<FourtyFiveDTEState>,
) : Flow<Boolean> {
    override suspend fun collect(
        collector: FlowCollector<Boolean>,
    ) {
        source.collect(
            FourtyFiveDTEViewRunningCollector(
                collector = collector,
            ),
        )
    }
}
