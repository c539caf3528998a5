/*
 * Cold flow paired with TitanSmartEntryMaxRiskUsdCollector: each collect subscribes to the list
 * source and emits one computed XBigNum per list received, in source order.
 */
package com.weldenor.trading.lot.business.license

import com.weldenor.trading.common.bignum.XBigNum

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Applies [LicenseManager.titanSmartEntryMaxRiskUsd] to each emitted list.
 */
internal class TitanSmartEntryMaxRiskUsdFlow(private val source: Flow<List<XBigNum>>) : Flow<XBigNum> {

    override suspend fun collect(collector: FlowCollector<XBigNum>) {
        source.collect(TitanSmartEntryMaxRiskUsdCollector(collector))
    }
}
