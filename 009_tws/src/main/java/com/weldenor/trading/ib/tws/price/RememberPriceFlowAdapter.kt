/*
 * Wraps a market data flow, handing subscriptions and close to it, and records each tick while
 * collecting it. The latest tick per contract and tick type can then be queried. The cache fills
 * only while collect runs. A contract's entries are reset on subscribe and dropped on unsubscribe.
 */
package com.weldenor.trading.ib.tws.price

import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.ib.tws.api.type.TickType
import kotlinx.coroutines.flow.FlowCollector

internal class RememberPriceFlowAdapter(val marketDataAboFlow: IMarketDataFlow) : IRememberMarketDataFlow, IMarketDataFlow by marketDataAboFlow {

    private val prices = mutableMapOf<Contract, MutableList<IMarketDataFlow.TickData>>()

    override fun getPrices(contract: Contract): List<IMarketDataFlow.TickData> {
        return prices[contract] ?: emptyList()
    }

    override fun getPrice(contract: Contract, tickType: TickType): IMarketDataFlow.TickData? {
        return getPrices(contract).find { it.tickType == tickType }
    }

    override suspend fun collect(collector: FlowCollector<IMarketDataFlow.TickData>) {
        marketDataAboFlow.collect { tickData ->
            prices.getOrPut(tickData.contract) {
                mutableListOf()
            }.apply {
                // Replacing the earlier tick of the same type keeps at most one entry per tick
                // type, so getPrice finds the newest one.
                this.removeIf { it.tickType == tickData.tickType }
                this.add(tickData)
            }
            collector.emit(tickData)
        }
    }

    override fun addAbo(contract: Contract) {
        prices[contract] = mutableListOf<IMarketDataFlow.TickData>()
        marketDataAboFlow.addAbo(contract)
    }

    override fun removeAbo(contract: Contract) {
        marketDataAboFlow.removeAbo(contract)
        prices.remove(contract)
    }

}
