/*
 * Wraps a market data flow and remembers the latest tick of each tick type for every contract
 * while passing each tick on to the collector. The cache is filled only while collect runs, so
 * getPrices returns an empty list for a contract until its ticks arrive. Subscribing resets that
 * contract's cache, and unsubscribing drops it.
 */
package com.weldenor.trading.ib.tws.price

import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.ib.tws.api.type.TickType
import kotlinx.coroutines.flow.FlowCollector

internal class RememberPriceFlowAdapter(
    val marketDataAboFlow: IMarketDataFlow,
): IRememberMarketDataFlow, IMarketDataFlow {
    private val prices: MutableMap<Contract, MutableList<IMarketDataFlow.TickData>> = mutableMapOf()
    override fun getPrices(contract: Contract): List<IMarketDataFlow.TickData> =
        prices[contract] ?: emptyList()

    override fun getPrice(
        contract: Contract,
        tickType: TickType
    ): IMarketDataFlow.TickData? = getPrices(contract).firstOrNull { it.tickType == tickType }

    override suspend fun collect(collector: FlowCollector<IMarketDataFlow.TickData>) {
        marketDataAboFlow.collect { tickData ->
            prices.getOrPut(tickData.contract) { mutableListOf() }.apply {
                // Removing any earlier tick of the same type keeps at most one tick per type,
                // which lets getPrice use firstOrNull.
                removeAll { it.tickType == tickData.tickType }
                add(tickData)
            }
            collector.emit(tickData)
        }
    }


    override fun addAbo(contract: Contract) {
        prices[contract] = mutableListOf()
        marketDataAboFlow.addAbo(contract)
    }

    override fun removeAbo(contract: Contract) {
        marketDataAboFlow.removeAbo(contract)
        prices.remove(contract)
    }

    override fun getAbos(): List<Contract> = marketDataAboFlow.getAbos()

    override fun close() = marketDataAboFlow.close()

}
