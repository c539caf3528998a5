/*
 * Projects a flow of FourtyFiveDTEState to its quantities; repeated equal values are still
 * emitted, since nothing filters them.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class QuantityFlow(
    private val upstream: Flow<FourtyFiveDTEState>
) : Flow<Int> {

    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(QuantityCollector(collector))
    }
}
