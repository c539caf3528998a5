/*
 * Turns each untyped upstream value into a (contract, price) pair for the one contract given at
 * construction and passes it on to the next collector.
 */
package com.weldenor.trading.lot.business.pnl

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.common.contract.MarketPrice
import kotlinx.coroutines.flow.FlowCollector

internal class BuildPnlFlowMapNotNullCollector(
    private val collector: FlowCollector<Pair<Contract, XBigNum>>,
    private val contract: Contract)
    : FlowCollector<Any?> {

    override suspend fun emit(value: Any?) {
        // Any value that is not a MarketPrice, null included, makes this cast throw.
        val value: MarketPrice = value as MarketPrice;

        val transformed: Pair<Contract, XBigNum>? = Pair(contract, value.price);

        if (transformed != null) {
            collector.emit(transformed);
        }
    }
}
