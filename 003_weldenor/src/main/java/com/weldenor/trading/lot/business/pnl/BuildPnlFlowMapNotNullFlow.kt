/*
 * Defers all work until collect: each collection subscribes to the upstream and wraps the caller's
 * collector so that every upstream price arrives tagged with this contract.
 */
package com.weldenor.trading.lot.business.pnl

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Contract
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class BuildPnlFlowMapNotNullFlow(
    private val upstream: Flow<Any>,
    private val contract: Contract
) : Flow<Pair<Contract, XBigNum>> {
    override suspend fun collect(collector: FlowCollector<Pair<Contract, XBigNum>>) {
        upstream.collect(
            BuildPnlFlowMapNotNullCollector(
                collector,
                contract
            )
        )
    }
}
