package com.weldenor.trading.ib.tws.price

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.ib.tws.api.response.ContractDetailsResponse
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Thin [Flow] bridge that maps a source [Flow] of [TwsResponse] to [XBigNum] close prices.
 */
class IndexPriorCloseMapFlow(
    private val upstream: Flow<TwsResponse>,
    private val twsContract: ContractDetailsResponse,
) : Flow<XBigNum> {
    /**
     * Each collect wraps the collector in a fresh bridge and collects upstream again, so every
     * collector gets its own pass over upstream.
     */
    override suspend fun collect(collector: FlowCollector<XBigNum>) {
        upstream.collect(IndexPriorCloseMapCollector(collector, twsContract))
    }
}
