package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.app.javafx.component.LotTextFieldState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects the upstream flow through [SmartEntryStocksViewInitLambda2InlinedMap3Collector],
 * which emits the mapped values to the downstream collector.
 */
class SmartEntryStocksViewInitLambda2InlinedMap3(@JvmField val `$this_unsafeTransform$inlined`: Flow<*>) : Flow<LotTextFieldState<XBigNum>> {
    override suspend fun collect(collector: FlowCollector<LotTextFieldState<XBigNum>>) {
        // Each call collects the upstream again with a new collector, so every downstream
        // subscriber gets its own pass, and nothing runs until someone collects.
        `$this_unsafeTransform$inlined`.collect(SmartEntryStocksViewInitLambda2InlinedMap3Collector<Any?>(collector))
    }
}
