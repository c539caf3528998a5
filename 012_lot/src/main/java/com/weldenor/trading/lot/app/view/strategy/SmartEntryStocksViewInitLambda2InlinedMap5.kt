package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each [SmartEntryStocksState] of the upstream flow to its account id.
 */
class SmartEntryStocksViewInitLambda2InlinedMap5(@JvmField val `$this_unsafeTransform$inlined`: Flow<*>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Each collect runs the upstream again, and every state yields exactly one account id,
        // unchanged.
        `$this_unsafeTransform$inlined`.collect(SmartEntryStocksViewInitLambda2InlinedMap5Collector<Any?>(collector))
    }
}
