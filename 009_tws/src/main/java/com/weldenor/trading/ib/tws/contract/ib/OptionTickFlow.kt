/*
 * Narrows a mixed market-data tick flow to option computation ticks by collecting the wrapped flow
 * through OptionTickFlowCollector.
 */
package com.weldenor.trading.ib.tws.contract.ib

import com.weldenor.trading.ib.tws.price.ch.IChMarketDataFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class OptionTickFlow(
    private val thisUnsafeTransform: Flow<IChMarketDataFlow.TickData>
) : Flow<IChMarketDataFlow.OptionComputationTickData> {
    override suspend fun collect(collector: FlowCollector<IChMarketDataFlow.OptionComputationTickData>) {
        // No state is kept here, so each collect call collects the wrapped flow again.
        thisUnsafeTransform.collect(OptionTickFlowCollector<Any?>(collector))
    }

}
