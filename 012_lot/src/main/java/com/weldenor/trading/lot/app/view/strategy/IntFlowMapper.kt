/*
 * Exposes a FourDTEState flow as a flow of Int, with IntFlowMapperCollector doing the conversion
 * for each state.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class IntFlowMapper(private val source: Flow<FourDTEState>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        source.collect(IntFlowMapperCollector(collector))
    }
}
