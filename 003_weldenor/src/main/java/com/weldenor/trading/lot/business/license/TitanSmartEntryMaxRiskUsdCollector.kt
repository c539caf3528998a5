/*
 * Sink that reduces each emitted list to a single XBigNum via
 * LicenseManager.titanSmartEntryMaxRiskUsd and emits it to the wrapped downstream collector, one
 * output per input list.
 */
package com.weldenor.trading.lot.business.license

import com.weldenor.trading.common.bignum.XBigNum

import kotlinx.coroutines.flow.FlowCollector

/** Downstream collector used by [TitanSmartEntryMaxRiskUsdFlow.collect]. */
internal class TitanSmartEntryMaxRiskUsdCollector(
    private val downstream: FlowCollector<XBigNum>
) : FlowCollector<List<XBigNum>> {
    override suspend fun emit(value: List<XBigNum>) {
        val result = LicenseManager.titanSmartEntryMaxRiskUsd(value)
        // Emitting inside the source's emit means the source suspends until downstream has handled
        // this result, and any exception from either call propagates back into the source.
        downstream.emit(result)
    }
}
