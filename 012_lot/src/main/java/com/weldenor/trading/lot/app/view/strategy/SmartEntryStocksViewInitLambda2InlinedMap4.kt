package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each [SmartEntryStocksState] of the upstream flow to its running flag.
 */
class SmartEntryStocksViewInitLambda2InlinedMap4(@JvmField val `$this_unsafeTransform$inlined`: Flow<*>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Upstream values are forwarded one by one, and repeated equal flags are not filtered out.
        `$this_unsafeTransform$inlined`.collect(SmartEntryStocksViewInitLambda2InlinedMap4Collector<Any?>(collector))
    }
}
